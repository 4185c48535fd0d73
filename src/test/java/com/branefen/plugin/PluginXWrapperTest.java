/*
 * Covers PluginXWrapper's init reply in three cases: success, an empty game id and an unreachable
 * server. Also covers the calls that act on the device directly: opening an update URL, installing
 * an APK, turning Wi-Fi on and reporting fixed package values.
 */
package com.branefen.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.branefen.feidou.SDKConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PluginXWrapperTest extends UnityHostBase {

    @Test
    public void initTellsUnityTheSdkIsReady() throws Exception {
        init();
        assertEquals("{\"key\":\"init\",\"ErrorMsgID\":\"\"}", lastMessage().toString());
    }

    @Test
    public void initRefusedByTheServerGivesItsStatus() throws Exception {
        String gameId = SDKConfig.gameId;
        // With an empty gameId init reports fail. SDKConfig.gameId is static, so finally restores
        // it; otherwise later tests in the same JVM would start with the empty value.
        SDKConfig.gameId = "";
        try {
            init();
        } finally {
            SDKConfig.gameId = gameId;
        }
        assertEquals("fail", lastMessage().getString("ErrorMsgID"));
    }

    @Test
    public void initWithTheServerUnreachableGivesFail() throws Exception {
        server.stop();
        try {
            init();
        } finally {
            // Restarted in finally so that stopHost finds the server in the same state as in every
            // other test.
            server.start();
        }
        assertEquals("init", lastMessage().getString("key"));
        assertEquals("fail", lastMessage().getString("ErrorMsgID"));
    }

    @Test
    public void updatePkgInstallApkAndWifi() throws Exception {
        init();
        PluginXWrapper plugin = PluginXWrapper.getInstance();
        ShadowActivity shadow = shadowOf(unity);

        plugin.updatePkg("{\"UpdateUrl\":\"https://example.com/game.apk\"}", "update");
        settle();
        Intent open = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/game.apk", open.getDataString());
        assertEquals("update", lastMessage().getString("key"));

        // An empty UpdateUrl opens nothing, but Unity still gets a reply under the call's key.
        plugin.updatePkg("{\"UpdateUrl\":\"\"}", "update2");
        settle();
        assertNull(shadow.getNextStartedActivity());
        assertEquals("update2", lastMessage().getString("key"));

        plugin.installAPK("{\"Type\":\"InstallAPK\",\"Path\":\"/sdcard/game.apk\"}", "install");
        settle();
        Intent install = shadow.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file:///sdcard/game.apk", install.getDataString());
        // Only Type InstallAPK starts the installer, with the path given as a file URI; any other
        // type does nothing.
        plugin.installAPK("{\"Type\":\"Other\",\"Path\":\"/sdcard/game.apk\"}", "install2");
        settle();
        assertNull(shadow.getNextStartedActivity());

        ((WifiManager) unity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // getWifiState follows the WifiManager state, and openWifi turns Wi-Fi on.
        assertEquals(false, plugin.getWifiState());
        plugin.openWifi();
        assertEquals(true, plugin.getWifiState());
        assertEquals("com.hw.and.sdbpen", plugin.packageName());
        assertEquals("24", plugin.packageChannel());
    }
}
