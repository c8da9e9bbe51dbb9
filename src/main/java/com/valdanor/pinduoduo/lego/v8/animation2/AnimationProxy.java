package com.valdanor.pinduoduo.lego.v8.animation2;

import com.valdanor.pinduoduo.lego.v8.component.LegoComponent;
import com.valdanor.pinduoduo.lego.v8.attribute.LegoAttributes;

import java.lang.ref.WeakReference;

/**
 * Lets animations push attributes to a component without keeping it alive.
 */
public class AnimationProxy {
    public static final String METHOD_UPDATE_ATTRIBUTE = "attribute";
    /**
     * Weak so a running animation does not keep a removed component in memory.
     */
    private WeakReference<LegoComponent> holder;

    public AnimationProxy(LegoComponent v) {
        this.holder = new WeakReference<LegoComponent>(v);
    }

    public void setAttribute(LegoAttributes attributes) {
        // The component may already be collected; then the update is silently dropped.
        LegoComponent component = holder.get();
        if (component != null) {
            component.updateAttributes(attributes);
        }
    }

}
