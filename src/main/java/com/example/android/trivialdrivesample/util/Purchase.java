/*
 * Parses one purchase data JSON string into order id, sku, developer payload and purchase token.
 * The token is visible only within this package, where IabHelper consumes with it.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from Google Play's purchase data (JSON). */
public class Purchase {

	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String purchaseData) throws JSONException {
		// Malformed JSON throws JSONException. Missing fields don't throw, because optString gives
		// an empty string for them.
		JSONObject json = new JSONObject(purchaseData);
		orderId = json.optString("orderId");
		sku = json.optString("productId");
		developerPayload = json.optString("developerPayload");
		token = json.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	String getToken() {
		return token;
	}
}
