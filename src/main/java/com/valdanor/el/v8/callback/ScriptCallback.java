package com.valdanor.el.v8.callback;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.service.ActionHandler;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback interface for script execution.
 */
public interface ScriptCallback {

    /**
     * Invoke a node with the given arguments.
     *
     * @param node Node to invoke
     * @param args List of arguments
     * @param context Expression context
     * @return Result node
     */
    Parser.Node invoke(Parser.Node node, ArrayList<Parser.Node> args, ExpressionContext context);

    /**
     * Report a status.
     *
     * @param status Status code
     * @param handler Action handler callback
     */
    void reportStatus(int status, ActionHandler handler);

    /**
     * Report an event.
     *
     * @param eventType Event type
     * @param bridgeFunction Bridge function callback
     */
    void reportEvent(int eventType, RawBridgeFunction bridgeFunction);

    /**
     * Report an error.
     *
     * @param errorType Error type code
     * @param nativeStacks Native stack trace
     * @param exception Exception object
     */
    void onError(int errorType, List<?> nativeStacks, Exception exception);

    /**
     * Report a warning.
     *
     * @param msg Warning message
     * @param exception Exception object
     */
    void onWarning(String msg, Exception exception);
}
