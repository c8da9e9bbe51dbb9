/*
 * Handles vertical scrolling the same way the horizontal scroll component handles horizontal: it
 * builds a LegoVerticalScrollerView, applies scrollbar, overflow, handler and scroll-listener
 * attributes by id, and resets them to fixed defaults when they are cleared. The StyleState from
 * the latest applyAttribute is kept in attributes, because the scroll listener reads scrollNode
 * from it at scroll time rather than at apply time. dispatchScroll sends scroll offsets to the
 * script engine as a two-item argument list and catches and prints any failure.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaOverflow;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.view.LegoVerticalScrollerView;
import com.valdanor.pinduoduo.lego.v8.view.OnScrollChangedListener;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;

import java.util.ArrayList;

public class VerticalScrollNode extends ComponentGroup {
    /**
     * Registered under the name NativeScrollView; one shared instance serves every node.
     */
    static NodeDescription nodeDescription = new NodeDescription("NativeScrollView", 117);

    @Override
    protected NodeDescription getNodeDescription() {
        return nodeDescription;
    }

    public static class Factory implements BaseComponent.ComponentFactory {
        @Override
        public BaseComponent create(LegoContext legoContext, Node node) {
            return new VerticalScrollNode(legoContext, node);
        }
    }

    private YogaComponent.AttributeHandler scrollListener;

    /**
     * A single lazily built BackgroundImageHandler, so apply and clear of id 70 reach the same
     * object.
     */
    private YogaComponent.AttributeHandler getScrollListener() {
        if (scrollListener == null) {
            scrollListener = new BackgroundImageHandler(this);
        }
        return scrollListener;
    }

    public VerticalScrollNode(LegoContext legoContext, Node node) {
        super(legoContext, node);
    }

    @Override
    protected View createView(LegoContext context, Node node) {
        return createScrollView(context, node);
    }

    /**
     * The return type guarantees mView is a LegoVerticalScrollerView, which every cast in this
     * class depends on, as long as createView itself is not overridden.
     */
    protected LegoVerticalScrollerView createScrollView(LegoContext context, Node node) {
        return new LegoVerticalScrollerView(context.getContext());
    }

    @Override
    public void applyAttribute(StyleState styleState, IntSet intSet) {
        super.applyAttribute(styleState, intSet);
        this.attributes = styleState; //保存有可能时事件回调
        // The state was stored before this check, so applying null leaves attributes null for
        // later scroll callbacks; dispatchScroll's catch then absorbs the resulting exception.
        if (styleState == null){
            return;
        }
        // Ids missing from intSet are left alone; the view keeps whatever those settings already
        // were.
        for (int i : intSet.toArray()) {
            switch (i) {
                case 115: {
                    ((LegoVerticalScrollerView) mView).setVerticalScrollBarEnabled(styleState.scrollBarEnabled);
                }
                break;
                case 48: {
                    ((LegoVerticalScrollerView) mView).setOverFlow(styleState.overflow);
                }
                break;
                case 70: {
                    getScrollListener().applyAttributes(styleState);
                }
                break;
                // Replaces any earlier listener; oldl and oldT are dropped, and only the current
                // offsets are sent.
                case 37: {
                    ((LegoVerticalScrollerView) mView).setOnScrollChangedListener(new OnScrollChangedListener() {
                        @Override
                        public void onBoundsSet(int l, int t, int oldl, int oldT) {
                            dispatchScroll(l, t);
                        }
                    });
                }
            }
        }
    }

    StyleState attributes;

    /**
     * Argument order is horizontal offset then vertical offset; both go through
     * DisplayUtil.convertPx with the context's alive flag before scrollNode is evaluated.
     */
    private void dispatchScroll(final int l, final int t){
        // Exceptions from conversion or script evaluation stop here and are only printed.
        try{
            ArrayList<Parser.Node> params=new ArrayList<>();
            params.add(new Parser.Node(DisplayUtil.convertPx(legoContext,l,legoContext.isAlive())));
            params.add(new Parser.Node(DisplayUtil.convertPx(legoContext,t,legoContext.isAlive())));
            this.legoContext.getScriptEngine().evaluateNodeWithList(attributes.scrollNode,params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void clearAttribute(IntSet intSet, IntSet intSet2) {
        super.clearAttribute(intSet, intSet2);
        // Defaults restored for each cleared id: vertical scrollbar on, overflow hidden, handler
        // cleared, listener detached.
        for (int i : intSet.toArray()) {
            switch (i) {
                case 115: {
                    ((LegoVerticalScrollerView) mView).setVerticalScrollBarEnabled(true);
                }
                break;
                case 48: {
                    ((LegoVerticalScrollerView) mView).setOverFlow(YogaOverflow.HIDDEN);
                }
                break;
                case 70: {
                    getScrollListener().clearAttributes();
                }
                break;
                case 37: {
                    ((LegoVerticalScrollerView) mView).setOnScrollChangedListener(null);
                }
            }
        }
    }

    /**
     * createLayoutParams goes through this package-visible hook, which returns YogaComponent's
     * default flex params unless overridden.
     */
    YogaFlexLayout.FlexLayoutParams createFlexLayoutParams() {
        return YogaComponent.createDefaultLayoutParams();
    }

    @Override
    ViewGroup.LayoutParams createLayoutParams() {
        return createFlexLayoutParams();
    }
}
