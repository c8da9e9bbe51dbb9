/*
 * Implements RuntimeFactory by building a new HybridBridgeImpl around the given LegoContext on
 * every call.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.lego.dependency.RuntimeFactory;

public class HybridBridgeFactory implements RuntimeFactory {
    @Override
    public HybridBridge createBridge(LegoContext context) {
        return new HybridBridgeImpl(context);
    }
}
