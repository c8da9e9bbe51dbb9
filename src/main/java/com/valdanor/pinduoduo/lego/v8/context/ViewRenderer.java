/*
 * Declares how a Node becomes a BaseComponent view, created or updated from an old view with a
 * caching flag, plus LegoContext attach, detach and getPage.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.node.Node;

public interface ViewRenderer {
    BaseComponent createView(Node node);
    BaseComponent updateView(Node node, BaseComponent oldView, boolean oldViewCachingEnabled);
    void attach(LegoContext context);
    void detach(LegoContext context);
    LegoContext getPage();
}
