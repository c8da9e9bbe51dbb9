/*
 * Binds one list cell to a LegoRootViewV8 item view. The node last rendered into the view is kept
 * as the view's tag. bindCell compares that tag with the cell's node: if it is the same node and
 * not dirty, the bind is skipped. Otherwise it renders the cell's prebuilt node, or, when there is
 * none, renderCell builds one by calling the cell's runtime function. A CellAttachListener is
 * registered once per holder and evaluates the cell's props and events expression nodes when the
 * view attaches to or detaches from the window. bindCell swaps those nodes in before any early
 * return.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.el.v8.core.ExpressionFunction;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.view.LegoRootViewV8;

import java.util.ArrayList;

public class LegoCellViewHolder<T extends CellData> extends RecyclerView.ViewHolder {

    protected LegoContext context;
    /**
     * Field initializers run after the super constructor, so itemView is already the
     * LegoRootViewV8 built from the context in the constructor's super call.
     */
    protected LegoRootViewV8 rootView = (LegoRootViewV8) itemView;

    protected CellAttachListener attachListener;

    /**
     * @param context 模板解析及渲染上下文
     */
    public LegoCellViewHolder(ViewGroup parent,  LegoContext context) {
        super(LegoRootViewV8.create(context));
        this.attachListener = new CellAttachListener(context);
        // One listener per holder, reused across binds; only its two expression nodes change per
        // cell.
        this.rootView.addOnAttachStateChangeListener(attachListener);
        this.context = context;
    }

    /**
     * The cell's props node becomes the attach-time expression and its events node the detach-time
     * one. The cell's node then decides between reuse, direct render or runtime render.
     */
    public void bindCell(T cell, int from, int itemType) {
        long start = SystemClock.elapsedRealtime();
        // Reset then reassign, so the listener only ever holds the expressions of the cell being
        // bound.
        attachListener.reset();
        attachListener.appearNode = cell.getPropsNode();
        attachListener.disappearNode = cell.getEventsNode();
        Node node = cell.getNode();
        boolean isUsingCache = false;
        // The tag is set only by the two render paths below, so it is either null or the node
        // currently shown.
        Object tagNode = rootView.getTag();
        if (tagNode instanceof Node) {
            Node lastNode = (Node) tagNode;
            // 如果节点没有标记为dirty，没有变化，就直接使用上一个
            if (lastNode == node && !node.isDirty()) {
                // 之前已经使用过了这个node，就直接使用，不要重新加载
                isUsingCache = true;
                // Same node instance and not dirty, so the view already shows it; returning here
                // skips both rendering and the metric call below.
                return;
            }
            // 节点被标记为 dirty 就重新加载
        }

        if (node != null) {
            // 使用渲染好的数据
            node.clearDirty();
            rootView.render(node);
            // 记录当前node
            rootView.setTag(node);
        } else {
            // 节点为空时重新解析节点
            renderCell(cell, from, itemType);
        }
        // Records the elapsed milliseconds of this bind against the cell id.
        context.getDataProvider().recordMetric(
                cell.getCellId(), SystemClock.elapsedRealtime() - start, isUsingCache);
    }

    /**
     * Calls the cell's runtime with a one-element argument list holding the load node. It expects
     * a Node whose first element is the cell's root node, then renders that element and tags the
     * view with it. Any exception during the call, the casts or the element lookup is printed and
     * reported as a toast with code 1004 and the exception message. If the runtime is null,
     * nothing is rendered and the tag is left unchanged.
     */
    protected void renderCell(T cell, int from, int itemType) {
        ArrayList args = new ArrayList<>();
        args.add(cell.getLoadNode());
        ExpressionFunction runtime = cell.getRuntime();
        if (runtime != null) {
            try {
                Node parent = (Node) runtime.call(args, null);
                Node node = (Node) parent.getElements().get(0);
                rootView.render(node);
                rootView.setTag(node);
            } catch (Exception e) {
                e.printStackTrace();
                context.getErrorHandler().showToast(context, context.getContext(), 1004, NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    /**
     * Window attach and detach callback that runs the current cell's expressions; either node may
     * be null, which makes that callback do nothing.
     */
    public static class CellAttachListener implements View.OnAttachStateChangeListener {

        LegoContext context;
        public Parser.Node appearNode = null;
        public Parser.Node disappearNode = null;

        CellAttachListener(LegoContext context){
            this.context = context;
        }

        public void reset() {
            appearNode = null;
            disappearNode = null;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            if(appearNode != null){
                try {
                    // Evaluated with a null argument; a failure is printed and shown as a toast
                    // with code 1003 and a fixed message, so it never escapes the attach callback.
                    context.getScriptEngine().evaluateNodeWithArg(appearNode, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    context.getErrorHandler().showToast(context, context.getContext(),
                            1003, "onAppear el failed");
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if(disappearNode != null){
                try {
                    // Same handling as on attach, with its own fixed toast message.
                    context.getScriptEngine().evaluateNodeWithArg(disappearNode, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    context.getErrorHandler().showToast(context, context.getContext(),
                            1003, "onDisAppear el failed");
                }
            }
        }
    }
}
