/*
 * Receives the three stages of a login (start, progress and finish) as LoginStateManager
 * dispatches them to every registered listener.
 */
package com.welvobex.secmobi.login;

public interface LoginStateCallback {
    /**
     * 当登录started时调用本方法.
     */
    void onLoginStarted(String msg);

    /**
     * 当登录progress时调用本方法.
     */
    void onLoginProgress(int progress, String msg);

    /**
     * 当登录finished时调用本方法.
     */
    void onLoginFinished(LoginResult<?> loginResult);
}
