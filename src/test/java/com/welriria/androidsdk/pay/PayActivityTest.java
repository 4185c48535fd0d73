/*
 * Drives the SDK's Google Play purchase activities, with the billing object answering for the
 * store and the SDK server confirming orders. open brings the purchase to PayActivity through the
 * chooser, and pickAndPay selects a list row and presses pay. answerPlay acts as the store's
 * purchase screen by feeding play.buyResult back as the activity result. The tests then check the
 * callback log against BILLING, the toasts, the shared preferences and whether the activity is
 * finishing.
 */
package com.welriria.androidsdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branefen.plugin.PluginXIAP;
import com.branefen.plugin.UnityHostBase;
import com.welriria.androidsdk.util.ViewUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PayActivityTest extends UnityHostBase {

    private static final String BILLING = "billingResult callback:\n";

    /** Unity's iapBuyProduct, then Google Play in the chooser. */
    private PayActivity open() throws Exception {
        init();
        PluginXIAP.getInstance().iapBuyProduct("{\"userId\":\"u1\",\"roleId\":\"r1\","
                + "\"orderSerial\":\"serial-1\",\"zoneId\":\"3\"}", "buy");
        settle();
        view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "pay_goole_button")
                .performClick();
        // Robolectric only records the started intent, so the activity is built from it here; the
        // settle after setup lets its start-up requests finish.
        Intent intent = shadowOf(unity).getNextStartedActivity();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        settle();
        return pay;
    }

    private void pickAndPay(PayActivity pay, int position) {
        ListView list = (ListView) view(pay.getWindow().getDecorView(), "pay_listview");
        // The row view comes from the adapter itself, so the click carries the view and position
        // the list would pass, with the position doubling as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        view(pay.getWindow().getDecorView(), "pay_button").performClick();
        settle();
    }

    /** Google Play's purchase screen answers the buy that the activity launched. */
    private Intent answerPlay(Activity activity) {
        // The buy screen was launched through an IntentSender, so its request code comes from that
        // request. A RESPONSE_CODE of 0 maps to RESULT_OK; any other code, or none, maps to
        // RESULT_CANCELED.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = play.buyResult();
        shadowOf(activity).callOnActivityResult(request.requestCode,
                data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK
                        : Activity.RESULT_CANCELED, data);
        settle();
        return data;
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private static String text(View root, String idName) {
        return ((TextView) view(root, idName)).getText().toString();
    }


    @Test
    public void paidPurchaseIsConfirmedAndReported() throws Exception {
        play.setPrice("purchase.hw.and.sdbpen.30", 2500000, "USD");
        play.setPaying(true);
        PayActivity pay = open();
        ListView list = (ListView) view(pay.getWindow().getDecorView(), "pay_listview");
        View storePriced = list.getAdapter().getView(1, null, list);
        // 2500000 micros shows as 2.5 in the store's currency, USD, while row 0, which has no
        // store price set, keeps KRW.
        assertEquals("2.5", text(storePriced, "pay_listview_item_total_textview"));
        assertEquals("USD", text(storePriced, "pay_listview_item_money_type"));
        assertEquals("KRW", text(list.getAdapter().getView(0, null, list),
                "pay_listview_item_money_type"));

        pickAndPay(pay, 1);
        assertEquals("2.5", text(pay.getWindow().getDecorView(), "total_pay_textview"));
        answerPlay(pay);
        // A confirmed purchase logs a numeric order id with the orderSerial and closes the
        // activity.
        assertTrue(lastLog().matches(BILLING + "\\d+:serial-1"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void unpaidBuyConfirmsNothing() throws Exception {
        PayActivity pay = open();
        pickAndPay(pay, 1);
        answerPlay(pay);
        // With paying off, Play answers with a cancel: no billing result is logged and the
        // activity stays open.
        assertFalse(lastLog().startsWith(BILLING));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void payWithNothingPickedAndTheBackKey() throws Exception {
        PayActivity pay = open();
        view(pay.getWindow().getDecorView(), "pay_button").performClick();
        assertEquals(string("please_select"), ShadowToast.getTextOfLatestToast());

        pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(BILLING + "fail:serial-1", lastLog());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void unconfirmedPurchaseIsRecoveredAtTheNextPay() throws Exception {
        play.setPaying(true);
        PayActivity pay = open();
        pickAndPay(pay, 2);
        // Stopping the server before Play's answer makes confirmation fail. The purchase is then
        // saved under fail_order as *-separated fields: field 0 is the user u1, field 5 the
        // product id and field 10 the value 160.
        server.stop();
        answerPlay(pay);
        assertEquals(string("network_not_good"), ShadowToast.getTextOfLatestToast());
        String[] failOrder = ViewUtil.sp.getString("fail_order", "").split("\\*");
        assertEquals("u1", failOrder[0]);
        assertEquals("purchase.hw.and.sdbpen.160", failOrder[5]);
        assertEquals("160", failOrder[10]);

        server.start();
        // open runs init again; picking the same row then confirms the saved purchase, shows
        // recover_ok, empties fail_order and finishes the activity.
        PayActivity again = open();
        pickAndPay(again, 2);
        assertEquals(string("recover_ok"), ShadowToast.getTextOfLatestToast());
        assertEquals("", ViewUtil.sp.getString("fail_order", null));
        assertTrue(again.isFinishing());
    }

    @Test
    public void payRequestActivityBuysTheProductItsRequestNames() throws Exception {
        init();
        play.setPaying(true);
        Intent intent = new Intent(unity, PayRequestActivity.class).putExtra("userid", "u1")
                .putExtra("roleid", "r1").putExtra("serverid", "3").putExtra("remark", "serial-9")
                .putExtra("payRequest", "{\"productid\":\"purchase.hw.and.sdbpen.700\"}");
        PayRequestActivity pay = Robolectric.buildActivity(PayRequestActivity.class, intent)
                .setup().get();
        settle();
        int orderRequests = 0;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("PayRequestActivity")) {
            // Exactly one orderIdResult line means PayRequestActivity asked for its order id only
            // once.
            orderRequests += log.msg.startsWith("orderIdResult") ? 1 : 0;
        }
        assertEquals(1, orderRequests);
        Intent bought = answerPlay(pay);
        // The purchase data from Play must name the productid that was sent in payRequest.
        assertEquals("purchase.hw.and.sdbpen.700",
                new JSONObject(bought.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"));
        assertTrue(lastLog().matches(BILLING + "\\d+:.*"));
        assertTrue(pay.isFinishing());
    }
}
