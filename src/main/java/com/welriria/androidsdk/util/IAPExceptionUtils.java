/*
 * A checked exception, so callers of queryInventoryAsync, consumeAsync and launchPurchaseFlow must
 * handle the refusal.
 */
package com.welriria.androidsdk.util;

/**
 * Thrown by IabHelper when a billing operation can't start (not set up, or another one runs).
 */
public class IAPExceptionUtils extends Exception {

	public IAPExceptionUtils(String message) {
		super(message);
	}
}
