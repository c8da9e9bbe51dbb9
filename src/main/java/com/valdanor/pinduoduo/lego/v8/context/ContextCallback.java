/*
 * Callback that receives a LegoContext to act on.
 */
package com.valdanor.pinduoduo.lego.v8.context;

public interface ContextCallback {
    void apply(LegoContext context);
}
