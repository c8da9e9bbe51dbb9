package com.valdanor.pinduoduo.lego.v8.view;

import android.content.Context;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;

/**
 * The root view of one list cell or page: renders a rendered Node (its component's view tree
 * becomes this view's single child) in a LegoContext shared with the list around it.
 */
public class LegoRootViewV8 extends InternalLegoView {

    public LegoRootViewV8(Context context) {
        super(context);
    }

    /** A root view bound to the list's context. */
    public static LegoRootViewV8 create(LegoContext legoContext) {
        LegoRootViewV8 rootView = new LegoRootViewV8(legoContext.getContext());
        rootView.setLegoContext(legoContext);
        return rootView;
    }

    /** Builds the node's component tree and shows it, replacing what was shown before. */
    public void render(Node node) {
        renderRootNode(new Parser.Node(node));
    }
}
