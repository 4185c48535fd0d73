/*
 * Answers the billing calls from an in-memory price table and a map of owned purchases, and
 * buyResult builds the purchase screen's result for the last getBuyIntent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (the Play store app on the device), which the
 * example and the tests register for the billing bind. Products, the last buy and the owned
 * purchases are kept in memory. A buy ends unpaid (cancelled) unless the caller's own
 * setPaying(true) turns paying on; no store, account or payment is involved.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String[]> prices = new HashMap<String, String[]>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private boolean paying;
    private String buySku;
    private String buyPayload;
    private int orders;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /** The store price of sku, in micros of currency; without one its price is empty. */
    public synchronized void setPrice(String sku, long micros, String currency) {
        prices.put(sku, new String[] { String.valueOf(micros), currency });
    }

    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // An unknown SKU still gets an entry with empty price fields, whereas Play leaves
            // unknown product IDs out of DETAILS_LIST; the entries also lack Play's formatted
            // price and title.
            String[] price = prices.containsKey(sku) ? prices.get(sku) : new String[] { "", "" };
            details.add(json("productId", sku, "type", type, "price_amount_micros", price[0],
                    "price_currency_code", price[1]));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        // Always answers RESULT_OK, even for a SKU still owned, which Play answers with
        // ITEM_ALREADY_OWNED (7).
        buySku = sku;
        buyPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending");
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /**
     * What the purchase screen hands back for the last buy: a paid purchase (now owned) when
     * paying is on, else RESPONSE_CODE 1, the user's cancel.
     */
    public synchronized Intent buyResult() {
        Intent data = new Intent();
        if (!paying || buySku == null) {
            return data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        orders++;
        String token = "token." + orders + "." + buySku;
        String purchase = json("orderId", "GPA.0000-" + orders, "packageName",
                context.getPackageName(), "productId", buySku, "purchaseTime",
                String.valueOf(System.currentTimeMillis()), "purchaseState", "0",
                "developerPayload", buyPayload, "purchaseToken", token);
        owned.put(token, purchase);
        buySku = null;
        return data.putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // type and continuationToken are ignored and every owned purchase comes back at once,
        // whereas Play may page long lists through INAPP_CONTINUATION_TOKEN.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String purchase : owned.values()) {
            try {
                skus.add(new JSONObject(purchase).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(purchase);
            signatures.add(sign(purchase));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName,
            String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static String json(String... namesAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                o.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    /** The stand-in's own signature of the purchase data (Play signs with its private key). */
    private static String sign(String purchase) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(purchase.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
