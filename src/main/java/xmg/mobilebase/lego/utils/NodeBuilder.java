/*
 * Turns a flat long buffer filled by the VM into a tree of Node objects, breadth first. The buffer
 * holds its used length at index 0, then for each node one packed header followed by that node's
 * payload longs. Each parent's children sit together, in the order the parents were created.
 * buildTree does this in one pass. continueBuild works across successive fills of the static
 * buffer, keeping the root, the current parent and the queue of nodes still waiting for children
 * in static fields; build then returns that root and clears the state.
 */
package xmg.mobilebase.lego.utils;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.bezier.BezierNodes;

public class NodeBuilder {

    public static Node rootNode;
    private static Node currentParent;
    /**
     * Shared static input for build and continueBuild; each fill must start with its own used
     * length at index 0.
     */
    public static long[] buffer = new long[40960]; // 40k buffer
    public static float[] floatBuffer = new float[16 * 1024];
    /**
     * Nodes created by continueBuild whose children have not been read yet; kept between calls so
     * a later fill can supply them.
     */
    private static final Queue<Node> pendingNodes = new LinkedList<>();

    /**
     * A root left by continueBuild takes priority over the buffer contents, and reset clears the
     * static state so the next incremental build starts fresh.
     */
    public static Node build(VMState vmState) {
        Node root = rootNode;
        if (root != null) {
            reset();
            return root;
        }
        return buildTree(vmState, buffer);
    }

    public static Node buildTree(VMState vmState, long[] buf) {
        int pos = 0;

        // The bound counts from index 0 itself; header reads stop once pos reaches it.
        final int len = (int) buf[pos++];

        if (LegoAbFlags.isTrackDeserializeLength()) {
            vmState.getContext().updateMaxDepth(len);
        }

        // Lengths above 30720 are only reported, with code 130003; the build still goes on.
        if (len > 30 * 1024) {
            LegoContext context = vmState.getContext();
            context.getErrorHandler().report(context, context.getContext(), 130003, "element length is " + len);
        }

        // Example: header 0x0005000200030002 unpacks to id 5, op 2, length 3, childCount 2, so the
        // root's payload is buf[2..4] and its first child's header is at buf[5].
        PackedShorts attrs = new PackedShorts().unpack(buf[pos++]);
        pos += attrs.length;
        Node root = createNode(attrs, pos - attrs.length, pos, vmState, buf);

        int pending = attrs.childCount;
        // A root without children is returned as is and never passed to finishNode.
        if (pending == 0) {
            return root;
        }
        Queue<Node> queue = new LinkedList<>();
        Node cur = root;
        while (pos < len) {
            // Queued nodes whose header says no children are polled and skipped here; once the
            // queue is empty the build stops, even if pos has not reached len.
            while (pending == 0) {
                cur = queue.poll();
                if (cur == null) {
                    break;
                }
                pending = cur.childLength;
            }
            if (cur == null) {
                break;
            }
            if (cur != null) {
                int start = pos++;
                // The same PackedShorts is reused for every header, which works because createNode
                // copies id and child count into the node before the next unpack.
                attrs = attrs.unpack(buf[start]);
                pos += attrs.length;
                Node n = createNode(attrs, start + 1, pos, vmState, buf);
                if (cur.mElements == null) {
                    cur.mElements = new ArrayList<>(pending);
                }
                cur.mElements.add(n);
                queue.offer(n);
                pending--;
                // finishNode runs once a parent has received all its children; a parent whose
                // children run past the end of the buffer is never finished.
                if (pending == 0)
                    finishNode(cur);
            }
        }
        return root;
    }

    public static void continueBuild(VMState vmState) {
        final int len = (int) buffer[0];
        if (LegoAbFlags.isTrackDeserializeLength()) {
            vmState.getContext().updateMaxDepth(len);
        }
        // Each fill starts its node data at index 1, right after its length.
        int pos = 1;
        int pending = 0;
        PackedShorts attrs = new PackedShorts();
        if (rootNode == null) {
            attrs = attrs.unpack(buffer[pos++]);
            pos += attrs.length;
            rootNode = createNode(attrs, pos - attrs.length, pos, vmState, buffer);
            pending = attrs.childCount;
            if (pending == 0) return;
            currentParent = rootNode;
        } else {
            // When resuming, the current parent still needs its declared child count minus the
            // elements it already holds.
            pending = currentParent.childLength - currentParent.getElements().size();
        }

        while (pos < len) {
            while (pending == 0) {
                currentParent = pendingNodes.poll();
                if (currentParent == null) {
                    break;
                }
                pending = currentParent.childLength;
            }
            if (currentParent == null) {
                break;
            }
            if (currentParent != null) {
                int start = pos++;
                attrs = attrs.unpack(buffer[start]);
                pos += attrs.length;
                Node n = createNode(attrs, start + 1, pos, vmState, buffer);
                if (currentParent.mElements == null) {
                    currentParent.mElements = new ArrayList<>(pending);
                }
                currentParent.mElements.add(n);
                pendingNodes.offer(n);
                pending--;
                if (pending == 0) {
                    finishNode(currentParent);
                }
            }
        }
    }

    /**
     * start and end bound the node's payload as a half-open range of buf; op is passed through to
     * BezierNodes.create.
     */
    public static Node createNode(PackedShorts attrs, int start, int end, VMState vmState, long[] buf) {
        Node n = BezierNodes.create(vmState, attrs.op, start, end, buf);
        n.id = attrs.id;
        n.childLength = attrs.childCount;
        return n;
    }

    private static void reset() {
        rootNode = null;
        currentParent = null;
        pendingNodes.clear();
    }

    /**
     * For ops 331, 18, 86 and 336 the children are copied into the attribute model. For op 2 they
     * are handed to BezierNodes.attach and the element list is dropped. Other ops keep their
     * element list as is.
     */
    private static void finishNode(Node n) {
        switch (n.getOp()) {
            case 331:
            case 18: case 86:
            case 336:
                n.getAttributeModel().children = new ArrayList<>(n.getElements());
                break;

            case 2:
                BezierNodes.attach(n, n.getElements());
                n.mElements = null;
                break;
        }
    }

    /**
     * Node header packed as four 16-bit fields: id, op, length and child count.
     */
    public static class  PackedShorts {
        public short id;
        public short op;
        public short length;
        public short childCount;

        /**
         * Each field is cast to short, so a 16-bit field above 0x7FFF comes out negative; for
         * example, 0xFFFF gives -1.
         */
        public PackedShorts unpack(long value) {
            id = (short) ((value >>> 48) & 0xFFFF);
            op = (short) ((value >>> 32) & 0xFFFF);
            length = (short) ((value >>> 16) & 0xFFFF);
            childCount = (short) (value & 0xFFFF);
            return this;
        }
    }

}
