/*
 * Holds the product table that the pay screens list and the server base URL that every ViewUtil
 * request is built on. The product list is derived from the table on each call.
 */
package com.welriria.androidsdk.util;

import com.welriria.androidsdk.pay.ProductBean;

import java.util.ArrayList;

/**
 * The game's Google Play products and the SDK server's address (set by ViewUtil.initialize from
 * res/raw/config_info).
 */
public class IapUtils {

	/**
	 * Null until ViewUtil.initialize sets it. Pages are appended straight after it, so it must end
	 * with the path separator.
	 */
	public static String BASE_URL;

	/** Placeholder: the app's licence key from the Play Console goes here. */
	public static final String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

	/** Product id and price, in the order that the pay screens list them. */
	private static final String[][] PRODUCTS = {
			{ "purchase.hw.and.sdbpen.mon", "9.99" },
			{ "purchase.hw.and.sdbpen.30", "0.99" },
			{ "purchase.hw.and.sdbpen.160", "4.99" },
			{ "purchase.hw.and.sdbpen.270", "7.99" },
			{ "purchase.hw.and.sdbpen.700", "19.99" },
			{ "purchase.hw.and.sdbpen.1150", "29.99" },
			{ "purchase.hw.and.sdbpen.2000", "49.99" },
			{ "purchase.hw.and.sdbpen.4500", "99.99" } };

	/** A new list of the products; the gold is what the id names ("mon" is the month card). */
	public static ArrayList<ProductBean> getProductBeanList() {
		// A new list on each call, so one screen filling in store prices doesn't change another's.
		ArrayList<ProductBean> list = new ArrayList<ProductBean>();
		for (String[] product : PRODUCTS) {
			// For example, "purchase.hw.and.sdbpen.160" gives gold "160" and the description "160
			// gold".
			String gold = product[0].substring(product[0].lastIndexOf('.') + 1);
			String description = "mon".equals(gold) ? "Month card" : gold + " gold";
			list.add(new ProductBean(product[0], description, product[1], gold));
		}
		return list;
	}
}
