/*
 * Bridges account calls to the SDK's login, logout and add-role views. Each method first stores
 * its key in SDKCallback synchronously and then posts the SDK call through runOnGLThread, so the
 * key is in place before the result callback can arrive. login and switchAccount run the same
 * ViewUtil.login, and SDKCallback.loginResult tells them apart by whether loginKey is set.
 * submitExtendData never touches the SDK.
 */
package com.branefen.plugin;

import com.branefen.feidou.SDKCallback;
import com.branefen.plugin.base.PluginXUnityWrapper;
import com.branefen.plugin.base.PluginXUserInterface;
import com.welriria.androidsdk.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginXUser extends PluginXUserInterface {

    private static PluginXUser instance;

    private PluginXUser(){}

    public static PluginXUser getInstance() {
        if (instance == null) {
            synchronized (PluginXUser.class) {
                if (instance == null) {
                    instance = new PluginXUser();
                }
            }
        }

        return instance;
    }

    @Override
    public void login(final String jsonStr, String key) {
        SDKCallback.getInstance().setLoginKey(key);
        PluginXWrapper.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing ServerID throws JSONException, so ViewUtil.login is never called,
                    // the stored loginKey stays set and no reply is sent.
                    String ServerID = new JSONObject(jsonStr).getString("ServerID");
                    JSONObject jb = new JSONObject();
                    // Provider flags for the login view: kuaike and fb are enabled, naver and
                    // google are disabled.
                    jb.put("kuaike",true);
                    jb.put("fb",true);
                    jb.put("naver",false);
                    jb.put("google",false);
                    ViewUtil.login(ServerID,jb.toString(),"extradata");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void logout(String key) {
        SDKCallback.getInstance().setLogoutkey(key);
        // Called directly, unlike the other SDK calls here, which go through runOnGLThread.
        ViewUtil.logout("extradata");
    }

    @Override
    public void switchAccount(final String jsonStr, String key) {
        SDKCallback.getInstance().setSwitchAccountKey(key);
        PluginXWrapper.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same request as login; only the key slot differs, and SDKCallback uses
                    // switchAccountKey when loginKey is null.
                    String ServerID = new JSONObject(jsonStr).getString("ServerID");
                    JSONObject jb = new JSONObject();
                    jb.put("kuaike",true);
                    jb.put("fb",true);
                    jb.put("naver",false);
                    jb.put("google",false);
                    ViewUtil.login(ServerID,jb.toString(),"extradata");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void submitExtendData(String jsonStr, String key) {
        try {
            // Echoes the caller's JSON back with key added, and invalid JSON is only logged with
            // no reply. Example: {"level":5} with key "k" returns {"level":5,"key":"k"}.
            JSONObject jo = new JSONObject(jsonStr);
            jo.put("key",key);
            PluginXUnityWrapper.sendMessageToUnity(jo.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void addRole(final String jsonStr, String key) {
        SDKCallback.getInstance().setAddRolekey(key);
        PluginXWrapper.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // All four fields are required; if one is missing, addrole is not called.
                    JSONObject jo = new JSONObject(jsonStr);
                    String userId = jo.getString("userId");
                    String roleId = jo.getString("roleId");
                    String roleName = jo.getString("roleName");
                    String zoneId = jo.getString("zoneId");

                    ViewUtil.addrole(userId,roleId,roleName,zoneId,"extradata");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }
}
