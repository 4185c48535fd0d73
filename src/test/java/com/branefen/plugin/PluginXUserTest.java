/*
 * Checks PluginXUser's login screen by driving it as both Unity and the user: login or
 * switchAccount opens a dialog, tap clicks one of its buttons by id name, and lastMessage reads
 * the reply Unity got. The quick-experience button logs in with a numeric device account, while
 * closing the screen or choosing Facebook is answered as cancel. addRole and logout rely on a
 * login having happened first.
 */
package com.branefen.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PluginXUserTest extends UnityHostBase {

    /** Unity's login, then a tap on the login screen's button. */
    private JSONObject login(String button) throws Exception {
        PluginXUser.getInstance().login("{\"ServerID\":\"1\"}", "login");
        return tap(button);
    }

    /** The user taps a button of the login screen; returns what Unity got. */
    private JSONObject tap(String button) throws Exception {
        // The dialog is looked up only after settle, since the screen may appear after background
        // work; the second settle lets the click's reply reach Unity before it is read.
        settle();
        Dialog screen = ShadowDialog.getLatestDialog();
        view(screen.getWindow().getDecorView(), button).performClick();
        settle();
        assertFalse(screen.isShowing());
        return lastMessage();
    }

    @Test
    public void quickLoginAndSwitchAccountGiveTheDevicesAccount() throws Exception {
        init();
        JSONObject reply = login("quick_experience_welcome");
        assertEquals("login", reply.getString("key"));
        assertEquals("", reply.getString("ErrorMsgID"));
        String userId = reply.getString("Username");
        assertTrue(userId.matches("\\d+"));
        assertEquals(userId, reply.getString("SessionID"));

        // switchAccount shows the same screen with only the Facebook button of the three visible.
        // A second quick login gives the same Username, so the account belongs to the device and
        // not to the call.
        PluginXUser.getInstance().switchAccount("{\"ServerID\":\"1\"}", "switch");
        settle();
        View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, view(screen, "facebook_login_button").getVisibility());
        assertEquals(View.GONE, view(screen, "naver_login_button").getVisibility());
        assertEquals(View.GONE, view(screen, "google_login_button").getVisibility());
        reply = tap("quick_experience_welcome");
        assertEquals("switch", reply.getString("key"));
        assertEquals(userId, reply.getString("Username"));
    }

    @Test
    public void closingTheLoginScreenCancels() throws Exception {
        init();
        JSONObject reply = login("image_close_login_welcome");
        assertEquals("login", reply.getString("key"));
        assertEquals("cancel", reply.getString("ErrorMsgID"));
    }

    @Test
    public void facebookSignInIsRefusedAsCancel() throws Exception {
        init();
        assertEquals("cancel", login("facebook_login_button").getString("ErrorMsgID"));
    }

    @Test
    public void loginWithoutServerIdOpensNoScreen() throws Exception {
        init();
        int before = UnityPlayer.messages.size();
        PluginXUser.getInstance().login("{}", "login");
        settle();
        // Each test starts in a fresh Robolectric environment, so null here means the call opened
        // no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, UnityPlayer.messages.size());
    }

    @Test
    public void addRoleAndLogout() throws Exception {
        init();
        String userId = login("quick_experience_welcome").getString("Username");
        PluginXUser.getInstance().addRole("{\"userId\":\"" + userId
                + "\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"zoneId\":\"3\"}", "role");
        settle();
        assertEquals("{\"key\":\"role\"}", lastMessage().toString());
        assertTrue(lastLog().contains("\"roleid\":\"r1\""));

        int before = UnityPlayer.messages.size();
        // Without roleId and roleName the call is dropped silently: no reply reaches Unity.
        PluginXUser.getInstance().addRole("{\"userId\":\"" + userId + "\",\"zoneId\":\"3\"}", "role2");
        settle();
        assertEquals(before, UnityPlayer.messages.size());

        PluginXUser.getInstance().logout("out");
        assertEquals("{\"key\":\"out\"}", lastMessage().toString());
        assertEquals("logout callback:\n" + userId + ":extradata", lastLog());
        // The first logout ends the session, so a second one logs fail in place of the user id.
        PluginXUser.getInstance().logout("out2");
        assertEquals("logout callback:\nfail:extradata", lastLog());
    }

}
