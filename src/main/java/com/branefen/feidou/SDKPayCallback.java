/*
 * Observes SDK billing results and only logs them under the tag feidou. No reply goes to
 * sendMessageToUnity, because PluginXIAP.iapBuyProduct sends its reply right after opening the
 * payment screen.
 */
package com.branefen.feidou;

import android.util.Log;

import com.welriria.androidsdk.pay.IKXPayObserver;

public class SDKPayCallback implements IKXPayObserver {

    private static SDKPayCallback instance;

    private SDKPayCallback() {
    }

    public static SDKPayCallback getInstance() {
        if (instance == null) {
            synchronized (SDKPayCallback.class) {
                if (instance == null) {
                    instance = new SDKPayCallback();
                }
            }
        }
        return instance;
    }

    @Override
    public void billingResult(String s) {
        Log.i("feidou", "billingResult callback:\n" + s);
    }
}
