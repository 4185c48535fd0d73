/*
 * Turns result callbacks from the SDK observer into JSON messages for sendMessageToUnity, each
 * tagged with the key that a plugin method stored earlier through a setter. PluginXWrapper.init
 * and the PluginXUser methods set the key before they start the SDK call, and PluginXWrapper
 * registers this shared instance as the observer. The init, login, logout and add-role handlers
 * null their key after sending, so a later callback with no new setter call goes out without a key
 * field.
 */
package com.branefen.feidou;

import android.util.Log;

import com.branefen.plugin.base.PluginXUnityWrapper;
import com.welriria.androidsdk.interf.IKXResultObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKCallback implements IKXResultObserver {

    /**
     * Lazily created singleton shared by the plugin classes and the SDK, so a key set by one side
     * is read by the other.
     */
    private static SDKCallback instance;

    private String initKey;
    private String loginKey;
    private String logoutkey;
    private String addRolekey;
    /**
     * Stays set after use, because the login handler only falls back to it when loginKey is null.
     */
    private String switchAccountKey;

    private SDKCallback() {
    }

    public static SDKCallback getInstance() {
        if (instance == null) {
            synchronized (SDKCallback.class) {
                if (instance == null) {
                    instance = new SDKCallback();
                }
            }
        }
        return instance;
    }


    public void setInitKey(String key) {
        initKey = key;
    }

    public void setLoginKey(String key) {
        loginKey = key;
    }

    public void setLogoutkey(String key) {
        logoutkey = key;
    }

    public void setAddRolekey(String key) {
        addRolekey = key;
    }

    public void setSwitchAccountKey(String key) {
        switchAccountKey = key;
    }

    @Override
    public void addroleResult(String jsonStr) {
        Log.i("feidou", "addrole callback:\n" + jsonStr);
        JSONObject jo = new JSONObject();
        try {
            jo.put("key", addRolekey);
            PluginXUnityWrapper.sendMessageToUnity(jo.toString());
            addRolekey = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void iospayResult(String jsonStr) {

    }

    @Override
    public void loginResult(String jsonStr) {
        Log.i("feidou", "login callback:\n" + jsonStr);
        // Only the text before the first colon is used, and input with no colon is taken whole.
        // Example: "fail:x" gives token "fail" and ErrorMsgID "cancel", while "abc:x" sends
        // Username and SessionID both as "abc" with an empty ErrorMsgID.
        String token = jsonStr.split(":")[0];
        JSONObject jo = new JSONObject();
        try {
            // login and switchAccount both open the same SDK login, so a null loginKey means the
            // request came from switchAccount.
            if (loginKey != null) {
                jo.put("key", loginKey);
            } else {
                jo.put("key", switchAccountKey);
            }
            if (token.equals("fail")) {
                jo.put("ErrorMsgID", "cancel");
            } else {
                jo.put("ErrorMsgID", "");
                jo.put("Username", token);
                jo.put("SessionID", token);
            }
            PluginXUnityWrapper.sendMessageToUnity(jo.toString());
            loginKey = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logoutResult(String jsonStr) {
        Log.i("feidou", "logout callback:\n" + jsonStr);
        JSONObject jo = new JSONObject();
        try {
            jo.put("key", logoutkey);
            PluginXUnityWrapper.sendMessageToUnity(jo.toString());
            logoutkey = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startsResult(String result) {
        Log.i("feidou", "init callback:\n" + result);
        // Only "ok" counts as success; any other first segment, such as "err" from "err:detail",
        // is sent as the ErrorMsgID.
        String statuscode = result.split(":")[0];
        JSONObject jo = new JSONObject();
        try {
            jo.put("key", initKey);
            if (statuscode.equals("ok")) {
                jo.put("ErrorMsgID", "");
            } else {
                jo.put("ErrorMsgID", statuscode);
            }

            PluginXUnityWrapper.sendMessageToUnity(jo.toString());
            initKey = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
