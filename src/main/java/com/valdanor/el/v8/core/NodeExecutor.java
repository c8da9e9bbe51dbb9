/*
 * Runs one expression node through the context's engine. On failure it reports the error, records
 * it as the context's root node when none is set, and rethrows.
 */
package com.valdanor.el.v8.core;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: The Executor of the node. Encapsulate its logic.
 */
public class NodeExecutor {

    /**
     * 执行表达式节点并返回结果
     */
    public static Parser.Node executeNode(Parser.Node fn, ArrayList<Parser.Node> pendingNodes, ExpressionContext evm) {
        Parser.Node ret = null;
        try {
            ret = evm.getEngine().invoke(fn, pendingNodes, evm);
        } catch (Exception e) {
            evm.logNodeError(fn.toInt(), pendingNodes, e);
            // record the failure as the root node if none is set yet
            if (evm.getRootNode() == null) {
                // The parts are joined without separators: op 5 gives "op: 5, args: [...]",
                // followed directly by the m1 stack and the exception message. The root becomes a
                // four-item list of "name", "RuntimeException:", "message" and that text.
                String message = "op: " + fn.toInt()
                        + ", args: " + pendingNodes.toString()
                        + evm.getM1Stack()
                        + e.getMessage();
                List<Parser.Node> array = new ArrayList<>();
                array.add(new Parser.Node("name"));
                array.add(new Parser.Node("RuntimeException:"));
                array.add(new Parser.Node("message"));
                array.add(new Parser.Node(message));
                evm.setRootNode(Parser.Node.fromList(array));
            }

            throw e;
        }
        return ret;
    }
}
