/*
 * ViewUtil.directPay calls this on the main thread. The success form comes right after the pay
 * page opens, not after the payment itself.
 */
package com.welriria.androidsdk.platform.pay;

/**
 * Receives the results of the direct pay channels ("<orderid>:<pay_extradata>" or
 * "fail:<pay_extradata>"), registered with ViewUtil.registerIKXPlatformPayObserver.
 */
public interface IKXPlatformPayObserver {

    void platformBillingResult(String result);
}
