/*
 * ViewUtil calls these on the main thread. startsResult follows initialize, loginResult follows a
 * login or its cancel, logoutResult follows logout and addroleResult follows addrole.
 */
package com.welriria.androidsdk.interf;

/**
 * Receives the SDK's account results, registered with ViewUtil.registerIKXResultObserver. Each
 * result is "ok..." / "<value>:<extradata>" on success, or "fail:<extradata>".
 */
public interface IKXResultObserver {

    void startsResult(String result);

    void loginResult(String result);

    void logoutResult(String result);

    void addroleResult(String result);

    void iospayResult(String result);
}
