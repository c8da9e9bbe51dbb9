/*
 * Base for handlers that act on a PlayContext. It holds the context through a WeakReference and
 * takes its log tag from it. getController returns null once the context is no longer reachable,
 * so subclasses must check for null.
 */
package com.valdanor.pdd_av_foundation.playcontrol.handler;

import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;

public class BaseHandler {
    protected String tag = NullSafeOps.safeObjectHashCode(this) + "";
    protected WeakReference<PlayContext> controllerRef;

    public BaseHandler(PlayContext context) {
        this.tag = context.getTag();
        controllerRef = new WeakReference<>(context);
    }

    protected PlayContext getController() {
        if (controllerRef != null && controllerRef.get() != null) {
            return controllerRef.get();
        } else {
            return null;
        }
    }
}
