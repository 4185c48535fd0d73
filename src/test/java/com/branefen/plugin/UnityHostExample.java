/*
 * Makes a game session's calls in one sequence against the UnityHostBase setup; it asserts nothing
 * and prints only the number of replies Unity got.
 */
package com.branefen.plugin;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

/**
 * Plays Unity's part, and no more: the calls a game makes on the plug-in, with the SDK server and
 * Google Play stand-ins up (see UnityHostBase). Each reply is printed as Unity gets it. It clicks
 * nothing, so the login screen and the pay chooser wait for their user. Run it with
 * mvn -B test -Dtest=UnityHostExample
 */
public class UnityHostExample extends UnityHostBase {

    @Test
    public void playUnity() {
        PluginXWrapper.getInstance().init(unity, "{}", "init");
        settle();
        // There is no settle after login, so its screen stays open; addRole therefore carries a
        // fixed userId instead of one taken from a login reply.
        PluginXUser.getInstance().login("{\"ServerID\":\"1\"}", "login");
        PluginXUser.getInstance().addRole(
                "{\"userId\":\"10001\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"zoneId\":\"1\"}",
                "addRole");
        PluginXUser.getInstance().submitExtendData("{\"roleLevel\":\"1\"}", "submitExtendData");
        PluginXIAP.getInstance().iapBuyProduct("{\"userId\":\"10001\",\"roleId\":\"r1\","
                + "\"orderSerial\":\"order-1\",\"zoneId\":\"1\"}", "iapBuyProduct");
        PluginXUser.getInstance().exitGame("exitGame");
        // This final settle lets every background reply arrive before the count is printed.
        settle();
        System.out.println("Unity received " + UnityPlayer.messages.size() + " messages.");
    }
}
