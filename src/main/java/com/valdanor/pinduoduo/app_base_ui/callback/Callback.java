/*
 * Single-method callback: invoke runs an action with no arguments and no result.
 */
package com.valdanor.pinduoduo.app_base_ui.callback;

public interface Callback {

    /**
     * invoke callback
     */
    void invoke();
}
