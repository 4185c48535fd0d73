/*
 * Parses a listing's sku and price fields from JSON, keeping each as text. optString leaves any
 * missing field empty instead of throwing.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's store listing, from one entry of getSkuDetails' DETAILS_LIST. */
public class SkuDetails {

	private final String sku;
	private final String price_amount_micros;
	private final String price_currency_code;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		// The price times one million, as text, for example "990000" for 0.99. It isn't converted
		// here.
		price_amount_micros = o.optString("price_amount_micros");
		price_currency_code = o.optString("price_currency_code");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice_amount_micros() {
		return price_amount_micros;
	}

	public String getPrice_currency_code() {
		return price_currency_code;
	}
}
