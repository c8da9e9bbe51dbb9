package xmg.mobilebase.lego.c_m2.bezier;

import com.valdanor.pinduoduo.lego.v8.node.Node;

import java.util.List;

import xmg.mobilebase.lego.c_m2.VMState;

/**
 * Stand-in for the cm2 VM's node factory (NodeBuilder turns the native VM's packed node buffer
 * into nodes through it). The native VM (legonative) is not part of this project, so no buffer
 * ever reaches it: both members throw UnsupportedOperationException.
 */
public final class BezierNodes {

    private BezierNodes() {
    }

    public static Node create(VMState vmState, int op, int start, int end, long[] buffer) {
        throw new UnsupportedOperationException("cm2 node op " + op + " not available");
    }

    public static void attach(Node node, List<Node> elements) {
        throw new UnsupportedOperationException("cm2 node attach not available");
    }
}
