/*
 * ViewUtil.notifybillingResult forwards each result here. Cancelling the pay chooser sends the
 * fail form.
 */
package com.welriria.androidsdk.pay;

/**
 * Receives Google Play billing results ("<orderid>:<pay_extradata>" or "fail:<pay_extradata>"),
 * registered with ViewUtil.registerIKXPayObserver.
 */
public interface IKXPayObserver {

    void billingResult(String result);
}
