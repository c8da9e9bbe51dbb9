/*
 * A singleton facade that passes register and unregister calls to a ResultCallback built by
 * reflection from ShellClasses.callbackClass. The callback is created on first use, and creation
 * is retried on each call while it is still null.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import java.util.List;

public class MessageCenterShell {
    private static volatile MessageCenterShell instance;
    private ResultCallback impl;

    public static MessageCenterShell getInstance() {
        if (instance == null) {
            synchronized (MessageCenterShell.class) {
                if (instance == null) {
                    instance = new MessageCenterShell();
                }
            }
        }
        return instance;
    }

    private ResultCallback createImpl() {
        if (ShellClasses.callbackClass != null) {
            try {
                return (ResultCallback) ShellClasses.callbackClass.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
                return null;
            }
        }
        return null;
    }

    private void ensureImpl() {
        if (impl == null) {
            this.impl = createImpl();
        }
    }

    private void reportNoImpl() {
        StatHelper.reportError("error_interface_no_impl");
        LogShell.getInstance().info("MessageCenterShell", "no impl");
    }

    /**
     * register hands the token and the string list to the callback's onResult, while unregister
     * passes only the token to onCancel. Without a callback, both methods just report the missing
     * implementation.
     */
    public void register(ResultCallback.CallbackToken callbackToken, List<String> stringList) {
        ensureImpl();
        if (impl != null) {
            impl.onResult(callbackToken, stringList);
        } else {
            reportNoImpl();
        }
    }

    public void unregister(ResultCallback.CallbackToken callbackToken) {
        ensureImpl();
        if (impl != null) {
            impl.onCancel(callbackToken);
        } else {
            reportNoImpl();
        }
    }
}
