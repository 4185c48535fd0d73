/*
 * Observes platform billing results from the SDK and logs each one under the tag feidou. Like
 * SDKPayCallback it forwards nothing and leaves the purchase reply to PluginXIAP.iapBuyProduct; it
 * is registered in PluginXWrapper.init.
 */
package com.branefen.feidou;

import android.util.Log;

import com.welriria.androidsdk.platform.pay.IKXPlatformPayObserver;

public class SDKPlatformPayCallback implements IKXPlatformPayObserver {

    private static SDKPlatformPayCallback instance;

    private SDKPlatformPayCallback() {
    }

    public static SDKPlatformPayCallback getInstance() {
        if (instance == null) {
            synchronized (SDKPlatformPayCallback.class) {
                if (instance == null) {
                    instance = new SDKPlatformPayCallback();
                }
            }
        }
        return instance;
    }

    @Override
    public void platformBillingResult(String s) {
        Log.i("feidou", "platformBillingResult callback:\n" + s);
    }
}
