/*
 * Abstract in-app purchase contract: a payment check, plus purchase and product lookup requests
 * that each carry a key.
 */
package com.branefen.plugin.base;

public abstract class PluginXIAPInterface {
	// IAP
    public abstract boolean iapCanMakePayments();
    public abstract void iapBuyProduct(String jsonStr, String key);
    public abstract void iapGetProductInfo(String jsonStr, String key);
}
