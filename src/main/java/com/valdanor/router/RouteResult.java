/*
 * Outcome type that RouteCallback.callback receives as its first argument.
 */
package com.valdanor.router;

public enum RouteResult {
    /**
     * 成功
     */
    SUCCEED,
    /**
     * 拦截
     */
    INTERCEPTED,
    /**
     * 失败
     */
    FAILED;

}
