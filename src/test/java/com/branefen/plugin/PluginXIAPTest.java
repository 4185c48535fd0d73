/*
 * Drives PluginXIAP's purchase calls the way Unity would, then checks what reaches Unity, which
 * activities start and what the SDK writes to its callback log. Each purchase goes through buy,
 * which calls iapBuyProduct, waits with settle and returns the root view of the channel chooser
 * dialog. The test then clicks a channel or cancels the chooser, and reads the next started intent
 * and lastLog. Every test calls init first, so the SDK has its init answer before any purchase
 * starts.
 */
package com.branefen.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.welriria.androidsdk.pay.PayActivity;
import com.welriria.androidsdk.util.IapUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PluginXIAPTest extends UnityHostBase {

    /**
     * Unity gets an empty ErrorMsgID under the call's key as soon as the chooser is up, before any
     * channel is picked; the request's four fields turn up again as the extras checked below.
     */
    private View buy(String orderSerial) throws Exception {
        PluginXIAP.getInstance().iapBuyProduct("{\"userId\":\"u1\",\"roleId\":\"r1\",\"orderSerial\":\""
                + orderSerial + "\",\"zoneId\":\"3\"}", "buy");
        settle();
        assertEquals("buy", lastMessage().getString("key"));
        assertEquals("", lastMessage().getString("ErrorMsgID"));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void iapBuyProductShowsTheChooserAndStartsEachChannel() throws Exception {
        init();
        View chooser = buy("serial-1");
        assertEquals("Please select the rechange channel!",
                ((TextView) view(chooser, "pay_interface_text")).getText().toString());
        // The Google Play button hands the order to PayActivity and closes the chooser. userId,
        // roleId, zoneId and orderSerial arrive as the userid, roleid, serverid and remark extras.
        view(chooser, "pay_goole_button").performClick();
        Intent pay = shadowOf(unity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("u1", pay.getStringExtra("userid"));
        assertEquals("r1", pay.getStringExtra("roleid"));
        assertEquals("3", pay.getStringExtra("serverid"));
        assertEquals("serial-1", pay.getStringExtra("remark"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        TextView direct = (TextView) view(buy("serial-2"), "pay_direct_01");
        assertEquals(View.VISIBLE, direct.getVisibility());
        assertEquals("Mol point", direct.getText().toString());
        direct.performClick();
        // settle lets any request behind the click finish before the browser intent and the log
        // are read; the orderid in the URL must equal the order id in the callback log.
        settle();
        Intent browser = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String orderId = browser.getData().getQueryParameter("orderid");
        assertTrue(browser.getDataString().startsWith(IapUtils.BASE_URL + "sdk.directpay.php"));
        assertEquals("mol_point_card", browser.getData().getQueryParameter("platform"));
        assertEquals("platformBillingResult callback:\n" + orderId + ":serial-2", lastLog());

        buy("serial-3");
        // Cancelling the chooser reports the purchase as failed, with fail in place of an order
        // id.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        assertEquals("billingResult callback:\nfail:serial-3", lastLog());
    }

    @Test
    public void iapBuyProductMissingAFieldShowsNothing() throws Exception {
        init();
        Dialog before = ShadowDialog.getLatestDialog();
        int messages = UnityPlayer.messages.size();
        // Without orderSerial the call must leave no trace: the latest dialog stays the same and
        // Unity gets no reply, not even an error.
        PluginXIAP.getInstance().iapBuyProduct("{\"userId\":\"u1\",\"roleId\":\"r1\",\"zoneId\":\"3\"}", "buy");
        settle();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(messages, UnityPlayer.messages.size());
    }

    @Test
    public void repliesThatNeedNoSdk() throws Exception {
        init();
        PluginXUser user = PluginXUser.getInstance();
        // There is no settle between these calls, so each reply must already be in
        // UnityPlayer.messages when its call returns; submitExtendData echoes its input with the
        // key added.
        user.submitExtendData("{\"roleLevel\":\"5\"}", "extend");
        assertEquals("{\"roleLevel\":\"5\",\"key\":\"extend\"}", lastMessage().toString());
        user.upgradeRole("{}", "upgrade");
        assertEquals("{\"key\":\"upgrade\"}", lastMessage().toString());
        user.anonymousLogin("{}", "anonymous");
        assertEquals("{\"key\":\"anonymous\",\"ErrorMsgID\":\"cancel\"}", lastMessage().toString());
        user.enterAppBBS("bbs");
        assertEquals("{\"key\":\"bbs\"}", lastMessage().toString());
        user.requestUserInfoWithUserID("u1", "info");
        assertEquals("{\"key\":\"info\",\"ErrorMsgID\":\"\"}", lastMessage().toString());
        user.requestUserListWithUserIDs("[]", "list");
        assertEquals("{\"key\":\"list\",\"ErrorMsgID\":\"\"}", lastMessage().toString());
        user.exitGame("exit");
        assertEquals("{\"key\":\"exit\",\"provide\":false}", lastMessage().toString());
        assertFalse(PluginXIAP.getInstance().iapCanMakePayments());
        PluginXIAP.getInstance().iapGetProductInfo("[\"purchase.hw.and.sdbpen.30\"]", "products");
        assertEquals("{\"key\":\"products\"}", lastMessage().toString());
    }

}
