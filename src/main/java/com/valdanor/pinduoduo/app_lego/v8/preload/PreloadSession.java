/*
 * Immutable grouping of the context the state machine sends events to, the parsed node, and the
 * task the session was built from.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

public class PreloadSession {
    public final LegoContext view;
    public final Parser.Node node;
    public final LegoPreloadTask type;

    public PreloadSession(LegoContext view, Parser.Node node, LegoPreloadTask type) {
        this.view = view;
        this.node = node;
        this.type = type;
    }
}
