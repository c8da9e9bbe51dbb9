/*
 * Lets animation code push style changes to a component through a weak reference, so the proxy
 * does not keep the component alive.
 */
package com.valdanor.pinduoduo.lego.v8.animation2;

import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

import java.lang.ref.WeakReference;

public class AnimationProxy {
    public static final String METHOD_UPDATE_ATTRIBUTE = "attribute";
    private WeakReference<BaseComponent> holder;

    public AnimationProxy(BaseComponent v) {
        this.holder = new WeakReference<BaseComponent>(v);
    }

    /**
     * Merges the attributes into the component if it still exists; once the component has been
     * collected, the call does nothing.
     */
    public void setAttribute(StyleState attributes) {
        BaseComponent component = holder.get();
        if (component != null) {
            component.mergeAttribute(attributes);
        }
    }

}
