/*
 * Builds a scroll container whose orientation is fixed when its scroll view is first made: a
 * LegoHorizontalScrollView when the stored orientation is set and not V, else a
 * LegoVerticalScrollerView. Each holds one YogaLayoutV8 that receives all children.
 * createScrollView must run first because it creates that flex layout; ensureScrollView wraps it
 * on the first applyAttribute or getView call. applyAttribute stores the state, updates scroll
 * bars and overflow, then maps changed tokens onto the flex layout, and clearAttribute restores
 * defaults for the same tokens. Scroll positions reach the script as x and y in design units.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaWrap;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.Orientation;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.view.LegoHorizontalScrollView;
import com.valdanor.pinduoduo.lego.v8.view.LegoVerticalScrollerView;
import com.valdanor.pinduoduo.lego.v8.view.OnScrollChangedListener;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;

import java.util.ArrayList;

public class ScrollComponent extends ComponentGroup {

    static NodeDescription description = new NodeDescription("scroll", 298);

    /**
     * Inner flex layout made by createScrollView; it holds the children and is the only child
     * added to scrollView.
     */
    private YogaLayoutV8 flexLayout;
    /**
     * Built lazily by ensureScrollView and never replaced, so a later orientation change does not
     * rebuild it.
     */
    private FrameLayout scrollView;
    /**
     * Last state passed to applyAttribute; ensureScrollView reads it at build time and onScrolled
     * reads scrollNode from it at event time.
     */
    StyleState attributes;
    private YogaComponent.AttributeHandler scrollHandler;

    public ScrollComponent(LegoContext legoContext, Node originNode) {
        super(legoContext, originNode);
    }

    /**
     * Created on first use, so the background image handler exists only once its token is applied
     * or cleared.
     */
    private YogaComponent.AttributeHandler getScrollHandler() {
        if (scrollHandler == null) {
            scrollHandler = new BackgroundImageHandler(this);
        }
        return scrollHandler;
    }

    /**
     * A null state or null orientation gives the vertical view, and the scroll callback is
     * attached only if scrollNode is already set at build time. If getView runs before any state
     * is applied, the vertical view is built and kept.
     */
    private FrameLayout ensureScrollView() {
        if (scrollView == null) {
            if (attributes != null && attributes.orientation != null && attributes.orientation != Orientation.V) {
                scrollView = new LegoHorizontalScrollView(legoContext.getContext());
                scrollView.setVerticalScrollBarEnabled(false);
                if (attributes != null) {
                    scrollView.setHorizontalScrollBarEnabled(attributes.scrollBarEnabled);
                    ((LegoHorizontalScrollView) scrollView).setOverFlow(attributes.overflow);
                }
                if (attributes != null && attributes.scrollNode != null) {
                    ((LegoHorizontalScrollView) scrollView).setOnScrollChangedListener(new OnScrollChangedListener() {
                        @Override
                        public void onBoundsSet(int x, int y, int oldX, int oldY) {
                            ScrollComponent.this.onScrolled(x, y);
                        }
                    });
                }
                // The content wraps along the scroll axis and fills the cross axis, so the flex
                // layout can grow wider than the horizontal view.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                scrollView.addView(flexLayout, layoutParams);
            } else {
                scrollView = new LegoVerticalScrollerView(legoContext.getContext());
                scrollView.setHorizontalScrollBarEnabled(false);
                if (attributes != null) {
                    scrollView.setVerticalScrollBarEnabled(attributes.scrollBarEnabled);
                    ((LegoVerticalScrollerView) scrollView).setOverFlow(attributes.overflow);
                }
                if (attributes != null && attributes.scrollNode != null) {
                    ((LegoVerticalScrollerView) scrollView).setOnScrollChangedListener(new OnScrollChangedListener() {
                        @Override
                        public void onBoundsSet(int x, int y, int oldX, int oldY) {
                            ScrollComponent.this.onScrolled(x, y);
                        }
                    });
                }
                // Mirrors the horizontal case: full width, with height wrapping the content so it
                // can exceed the view.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                scrollView.addView(flexLayout, layoutParams);
            }
        }
        return scrollView;
    }

    /**
     * Sends the scroll position to the script as two list arguments, x then y. When
     * legoContext.isAlive() is true the values use pxToDesign, otherwise pxToDesignRounded;
     * failures are printed and swallowed.
     */
    private void onScrolled(int x, int y) {
        if (legoContext.isAlive()) {
            try {
                ArrayList<Parser.Node> eventArgs = new ArrayList<>();
                eventArgs.add(new Parser.Node(DisplayUtil.pxToDesign(legoContext, x)));
                eventArgs.add(new Parser.Node(DisplayUtil.pxToDesign(legoContext, y)));
                legoContext.getScriptEngine().evaluateNodeWithList(attributes.scrollNode, eventArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ArrayList<Parser.Node> eventArgs = new ArrayList<>();
                eventArgs.add(new Parser.Node(DisplayUtil.pxToDesignRounded(legoContext, x)));
                eventArgs.add(new Parser.Node(DisplayUtil.pxToDesignRounded(legoContext, y)));
                legoContext.getScriptEngine().evaluateNodeWithList(attributes.scrollNode, eventArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes each direct child to onChildAttached when it is not itself a YogaFlexLayout and its
     * width or height is negative, such as MATCH_PARENT (-1) or WRAP_CONTENT (-2). Children with
     * null params are skipped.
     */
    private void fixChildLayoutParams() {
        YogaFlexLayout flexLayout = this.flexLayout;
        for (int i = 0; i < flexLayout.getChildCount(); i++) {
            View child = flexLayout.getChildAt(i);
            if (child instanceof YogaFlexLayout) continue;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params != null && (params.width < 0 || params.height < 0)) {
                flexLayout.onChildAttached(child);
            }
        }
    }

    @Override
    public void applyAttribute(StyleState state, IntSet changedTokens) {
        this.attributes = state;
        if (state == null) {
            return;
        }
        // The first applied state builds the scroll view and assigns it to mView; later states
        // only update scroll bars and overflow on the existing view, which keeps its orientation.
        if (scrollView == null) {
            ensureScrollView();
            mView = scrollView;
        } else if (scrollView instanceof LegoHorizontalScrollView) {
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(state.scrollBarEnabled);
            ((LegoHorizontalScrollView) scrollView).setOverFlow(state.overflow);
        } else if (scrollView instanceof LegoVerticalScrollerView) {
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setVerticalScrollBarEnabled(state.scrollBarEnabled);
            ((LegoVerticalScrollerView) scrollView).setOverFlow(state.overflow);
        }
        // super runs only after mView has been set to the scroll view on the first pass.
        super.applyAttribute(state, changedTokens);
        YogaFlexLayout yoga = this.flexLayout;
        // Tokens are handled in array order, so if both direction tokens change, the later one
        // decides the flex direction; tokens not listed are ignored.
        for (int changedToken : changedTokens.toArray()) {
            switch (changedToken) {
                case 32:
                    yoga.setFlexDirection(state.flexDirection);
                    break;
                case 97:
                    // Orientation V maps to COLUMN and H to ROW; any other value leaves the
                    // direction unchanged.
                    if (state.orientation == Orientation.V) {
                        yoga.setFlexDirection(YogaFlexDirection.COLUMN);
                    } else if (state.orientation == Orientation.H) {
                        yoga.setFlexDirection(YogaFlexDirection.ROW);
                    }
                    break;
                case 33:
                    yoga.setAlignItems(state.alignItems);
                    break;
                case 34:
                    yoga.setJustifyContent(state.justifyContent);
                    break;
                case 48:
                    yoga.setOverflow(state.overflow);
                    break;
                case 50:
                    yoga.setWrap(state.flexWrap);
                    break;
                case 51:
                    yoga.setAlignContent(state.alignContent);
                    break;

                case 70:
                    getScrollHandler().applyAttributes(state);
                    break;

                case 171:
                    // The scroll view is reached through mView here, so nothing happens unless
                    // mView is one of the two scroll view types.
                    if (mView instanceof LegoVerticalScrollerView) {
                        ((LegoVerticalScrollerView) mView).setScrollable(state.scrollEnabled);
                    } else if (mView instanceof LegoHorizontalScrollView) {
                        ((LegoHorizontalScrollView) mView).setScrollable(state.scrollEnabled);
                    }
                    break;
            }
        }

        // Runs after every apply, so children whose params use MATCH_PARENT or WRAP_CONTENT are
        // passed to onChildAttached again.
        fixChildLayoutParams();
    }

    @Override
    protected void clearAttribute(IntSet changedTokens, IntSet previousTokens) {
        super.clearAttribute(changedTokens, previousTokens);
        // Scroll bars and overflow are reset whenever the scroll view exists, whatever tokens
        // changed; both bars become enabled, even on the axis the view does not scroll.
        if (scrollView != null) {
            scrollView.setVerticalScrollBarEnabled(true);
            scrollView.setHorizontalScrollBarEnabled(true);
            if (scrollView instanceof LegoVerticalScrollerView) {
                ((LegoVerticalScrollerView) scrollView).setOverFlow(YogaOverflow.HIDDEN);
            } else if (scrollView instanceof LegoHorizontalScrollView) {
                ((LegoHorizontalScrollView) scrollView).setOverFlow(YogaOverflow.HIDDEN);
            }
        }
        YogaFlexLayout yoga = this.flexLayout;
        // Each token in changedTokens goes back to a fixed default: COLUMN direction, STRETCH
        // items, FLEX_START justify and content alignment, HIDDEN overflow, NO_WRAP.
        for (int changedToken : changedTokens.toArray()) {
            switch (changedToken) {
                case 32:
                    yoga.setFlexDirection(YogaFlexDirection.COLUMN);
                    break;
                case 97:
                    yoga.setFlexDirection(YogaFlexDirection.COLUMN);
                    break;
                case 33:
                    yoga.setAlignItems(YogaAlign.STRETCH);
                    break;
                case 34:
                    yoga.setJustifyContent(YogaJustify.FLEX_START);
                    break;

                case 48:
                    yoga.setOverflow(YogaOverflow.HIDDEN);
                    break;

                case 50:
                    yoga.setWrap(YogaWrap.NO_WRAP);
                    break;

                case 51:
                    yoga.setAlignContent(YogaAlign.FLEX_START);
                    break;

                case 70:
                    getScrollHandler().clearAttributes();
                    break;

                case 171:
                    // Scrolling is turned back on through mView, as in applyAttribute.
                    if (mView instanceof LegoVerticalScrollerView) {
                        ((LegoVerticalScrollerView) mView).setScrollable(true);
                    } else if (mView instanceof LegoHorizontalScrollView) {
                        ((LegoHorizontalScrollView) mView).setScrollable(true);
                    }
                    break;
            }
        }

        fixChildLayoutParams();
    }

    @Override
    protected View createView(LegoContext lc, Node node) {
        return createScrollView(lc, node);
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return description;
    }

    @Override
    public View getView() {
        return getScrollView();
    }

    /**
     * Builds the scroll view on demand; this relies on flexLayout already having been created by
     * createScrollView.
     */
    public FrameLayout getScrollView() {
        if (scrollView == null) {
            ensureScrollView();
        }
        return scrollView;
    }

    @Override
    ViewGroup getContainerView() {
        // Children go into the inner flex layout, not directly into the scroll view.
        return flexLayout;
    }

    /**
     * Creates the flex layout that the scroll view will wrap, and returns a plain FrameLayout; the
     * scroll view built later is assigned to mView on the first applyAttribute.
     */
    protected FrameLayout createScrollView(LegoContext context, Node node) {
        flexLayout = new YogaLayoutV8(context.getContext());
        FrameLayout scrollerView = new FrameLayout(context.getContext());
        return scrollerView;
    }

    /**
     * Takes the group's params for the child, which must be FlexLayoutParams or the cast throws,
     * and overwrites them with the child's cached layout params.
     */
    YogaFlexLayout.FlexLayoutParams createLayoutParams(BaseComponent child) {
        YogaFlexLayout.FlexLayoutParams layoutParams = (YogaFlexLayout.FlexLayoutParams) super.getChildLayoutParams(child);
        layoutParams.copyFrom(child.getCacheLayoutParams());
        return layoutParams;
    }

    YogaFlexLayout.FlexLayoutParams warnAnimationUnsupported() {
        return YogaComponent.createDefaultLayoutParams();
    }

    @Override
    ViewGroup.LayoutParams createLayoutParams() {
        // Returns YogaComponent's default flex layout params.
        return warnAnimationUnsupported();
    }

    @Override
    ViewGroup.LayoutParams getChildLayoutParams(BaseComponent child) {
        // Routes every child through createLayoutParams, so the child's cached params are applied.
        return createLayoutParams(child);
    }

    public static class Factory implements ComponentFactory {
        @Override
        public BaseComponent create(LegoContext lc, Node node) {
            return createComponent(lc, node);
        }

        public ScrollComponent createComponent(LegoContext lc, Node node) {
            return new ScrollComponent(lc, node);
        }
    }
}
