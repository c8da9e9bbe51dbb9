/*
 * Implements ScriptCallback with no effect. invoke returns the parser's undefined node whatever
 * its target, arguments or context, and the status, event, error and warning hooks discard their
 * inputs. No argument is ever read, so null arguments are accepted everywhere.
 */
package com.valdanor.el.v8.callback;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.service.ActionHandler;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * No-operation implementation of ScriptCallback.
 */
public class NoOpScriptCallback implements ScriptCallback {

    @Override
    public Parser.Node invoke(Parser.Node object,
                            ArrayList<Parser.Node> args,
                            ExpressionContext context) {
        // Returning undefinedNode rather than null gives callers a node they can use directly.
        return Parser.Node.undefinedNode();
    }

    @Override
    public void reportStatus(int status, ActionHandler handler) {
        // No-op
    }

    @Override
    public void reportEvent(int event, RawBridgeFunction bridgeFunction) {
        // No-op
    }

    @Override
    public void onError(int errorType, List<?> nativeStacks, Exception exception) {
        // No-op
    }

    @Override
    public void onWarning(String msg, Exception exception) {
        // No-op
    }
}
