/*
 * Bridges in-app purchase calls to the SDK payment screen. iapBuyProduct parses the order from
 * JSON and opens ViewUtil.payInterface with a fixed channel setup through runOnGLThread. It then
 * replies at once to sendMessageToUnity with an empty ErrorMsgID and a wait-for-server message,
 * while the SDK's billing observers only log the outcome. iapGetProductInfo answers with the key
 * alone and carries no product data.
 */
package com.branefen.plugin;

import com.branefen.plugin.base.PluginXIAPInterface;
import com.branefen.plugin.base.PluginXUnityWrapper;
import com.welriria.androidsdk.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginXIAP extends PluginXIAPInterface{

    private static PluginXIAP instance;
    /**
     * Product id to price string, filled once in the constructor.
     */
    private Map<String,String> priceMap = new HashMap<>();

    private PluginXIAP(){
        priceMap.put("purchase.hw.and.sdbpen.mon","9.99");
        priceMap.put("purchase.hw.and.sdbpen.30","0.99");
        priceMap.put("purchase.hw.and.sdbpen.160","4.99");
        priceMap.put("purchase.hw.and.sdbpen.270","7.99");
        priceMap.put("purchase.hw.and.sdbpen.700","19.99");
        priceMap.put("purchase.hw.and.sdbpen.1150","29.99");
        priceMap.put("purchase.hw.and.sdbpen.2000","49.99");
        priceMap.put("purchase.hw.and.sdbpen.4500","99.99");
    }

    public static PluginXIAP getInstance(){
        if (instance == null) {
            synchronized (PluginXIAP.class) {
                if (instance == null) {
                    instance = new PluginXIAP();
                }
            }
        }

        return instance;
    }

    @Override
    public boolean iapCanMakePayments (){
        // Always reports that payments are not available.
        return false;
    }

    @Override
    public void iapGetProductInfo(String productIds, String key) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("key",key);
            PluginXUnityWrapper.sendMessageToUnity(jo.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    @Override
    public void iapBuyProduct(final String jsonStr, final String key) {
        PluginXWrapper.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If any of the four fields is missing, getString throws, which skips both
                    // payInterface and the reply, so the caller gets no message for that key.
                    JSONObject jo = new JSONObject(jsonStr);
                    String userId = jo.getString("userId");
                    String roleId = jo.getString("roleId");
                    String orderSerial = jo.getString("orderSerial");
                    String zoneId = jo.getString("zoneId");

                    JSONObject jb = new JSONObject();
                    // Channel settings for the payment screen: one direct channel entry, its title
                    // and the prompt shown over the channel list.
                    jb.put("direct_platform_01","mol_point_card");
                    jb.put("direct_title","Mol point");
                    jb.put("interface_title","Please select the rechange channel!");
                    ViewUtil.payInterface(userId,roleId,zoneId,orderSerial,jb.toString());
                    JSONObject retObj = new JSONObject();
                    retObj.put("key", key);
                    retObj.put("ErrorMsgID", "");
                    retObj.put("ErrorMsg", "请等待游戏服务器验证");
                    PluginXUnityWrapper.sendMessageToUnity(retObj.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }
}
