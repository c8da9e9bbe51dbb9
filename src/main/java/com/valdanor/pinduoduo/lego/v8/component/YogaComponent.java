/*
 * Backs a flexbox container: it creates a YogaFlexLayout, pooled or new, and applyAttribute and
 * clearAttribute turn numbered style codes into setter calls on it, covering box shadow, clip
 * path, mask, filter, flex layout and a scripted scroll check. Background images go through a
 * lazily built AttributeHandler. After either pass, children sized with MATCH_PARENT or
 * WRAP_CONTENT are registered with the layout again. Child layout params come from a component's
 * cache when present, and the container's own params default to wrap-content on both axes.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaWrap;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.el.v8.regexp.PathBuilder;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaScrollDelegate;

public class YogaComponent extends ComponentGroup {
    /**
     * Single descriptor shared by every instance and returned by getNodeDescription.
     */
    static NodeDescription DESCRIPTION = new NodeDescription("yoga", 4);
    /**
     * Stays null until code 70 is first applied or cleared, then getAttributeHandler creates it
     * once.
     */
    private AttributeHandler attributeHandler;

    public YogaComponent(LegoContext legoContext, Node rawNode) {
        super(legoContext, rawNode);
    }

    /**
     * Wraps content in both dimensions; createLayoutParams reaches it through parseTrackData.
     */
    public static YogaFlexLayout.FlexLayoutParams createDefaultLayoutParams() {
        return new YogaFlexLayout.FlexLayoutParams(
                YogaFlexLayout.FlexLayoutParams.WRAP_CONTENT,
                YogaFlexLayout.FlexLayoutParams.WRAP_CONTENT);
    }

    private AttributeHandler getAttributeHandler() {
        if (attributeHandler == null) {
            attributeHandler = new BackgroundImageHandler(this);
        }

        return attributeHandler;
    }

    @Override
    public void applyAttribute(StyleState styleState, IntSet changeIntSet) {
        super.applyAttribute(styleState, changeIntSet);
        if (styleState == null) {
            return;
        }
        // Each branch casts mView to YogaFlexLayout, which holds for any view made by
        // createYogaView.
        for (int t : changeIntSet.toArray()) {
            switch (t) {
                case 216:
                    ((YogaFlexLayout) mView).setBoxShadowOffsetX(styleState.boxShadowOffsetX);
                    break;
                case 217:
                    ((YogaFlexLayout) mView).setBoxShadowOffsetY(styleState.boxShadowOffsetY);
                    break;
                case 218:
                    ((YogaFlexLayout) mView).setBoxShadowBlurRadius(styleState.boxShadowBlurRadius);
                    break;
                case 219:
                    ((YogaFlexLayout) mView).setBoxShadowColor(styleState.boxShadowColor);
                    break;
                // Code 215 passes the whole shadow list while codes 216 to 219 set single shadow
                // parts, so when both kinds change, whichever sits later in the array is applied
                // last.
                case 215:
                    ((YogaFlexLayout) mView).setBoxShadow(styleState.shadows);
                    break;
                case 70:
                    getAttributeHandler().applyAttributes(styleState);
                    break;
                // The clip path is rebuilt from styleState.clipPath through PathBuilder on each
                // change, with legoContext passed along.
                case 254:
                    ((YogaFlexLayout) mView).setClipPath(PathBuilder.createPath(styleState.clipPath, legoContext));
                    break;
                case 32:
                    ((YogaFlexLayout) mView).setFlexDirection(styleState.flexDirection);
                    break;
                case 248:
                    // A failing mask setup is printed and skipped, so the remaining codes in the
                    // loop still apply.
                    try {
                        ((YogaFlexLayout) mView).setMaskView(styleState.maskView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 50:
                    ((YogaFlexLayout) mView).setWrap(styleState.flexWrap);
                    break;
                case 33:
                    ((YogaFlexLayout) mView).setAlignItems(styleState.alignItems);
                    break;
                case 48:
                    ((YogaFlexLayout) mView).setOverflow(styleState.overflow);
                    break;
                case 302:
                    ((YogaFlexLayout) mView).setFilter(styleState.filter);
                    break;
                case 34:
                    ((YogaFlexLayout) mView).setJustifyContent(styleState.justifyContent);
                    break;
                case 277:
                    // This branch reads attr.canScrollNode, not styleState: a null or undefined
                    // node removes any scroll delegate, and otherwise a new delegate consults the
                    // script on each query.
                    if (attr.canScrollNode == null || attr.canScrollNode.type == Parser.Node.TYPE_UNDEFINED) {
                        ((YogaFlexLayout) mView).setYogaScrollDelegate(null);
                    } else {
                        ((YogaFlexLayout) mView).setYogaScrollDelegate(new YogaScrollDelegate() {
                            @Override
                            public boolean canScroll(int direction) {
                                // Each canScroll call evaluates the script with the direction as
                                // its argument and converts the result with toBool; any exception,
                                // including one from a null result, yields false.
                                try {
                                    Parser.Node result = legoContext.getScriptEngine().evaluateNodeWithArg(attr.canScrollNode, new Parser.Node(direction));
                                    return result.toBool();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        });
                    }
                    break;
                case 51:
                    ((YogaFlexLayout) mView).setAlignContent(styleState.alignContent);
                    break;
                default:
                    break;
            }
        }
        // Runs after all setters on every apply with a non-null styleState, even when the change
        // set is empty.
        updateChildLayoutParams();
    }

    /**
     * A child with width WRAP_CONTENT (-2) and height 40 is passed to onChildAttached. A child
     * sized 100 by 40, a child with null params, and a nested YogaFlexLayout are all skipped.
     */
    private void updateChildLayoutParams() {
        for (int i = 0; i < ((YogaFlexLayout) mView).getChildCount(); i++) {
            View child = ((YogaFlexLayout) mView).getChildAt(i);
            if (child instanceof YogaFlexLayout) continue;
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            if (layoutParams != null && (layoutParams.width < 0 || layoutParams.height < 0)) {
                ((YogaFlexLayout) mView).onChildAttached(child);
            }
        }
    }

    /**
     * Prefers the component's cached params; only when those are null does it fall back to the
     * parent class's result, cast to FlexLayoutParams.
     */
    YogaFlexLayout.FlexLayoutParams getCachedLayoutParams(BaseComponent component) {
        return component.getCacheLayoutParams() != null ? component.getCacheLayoutParams() : (YogaFlexLayout.FlexLayoutParams) super.getChildLayoutParams(component);
    }

    YogaFlexLayout.FlexLayoutParams parseTrackData() {
        return createDefaultLayoutParams();
    }

    @Override
    protected void clearAttribute(IntSet oldSet, IntSet newSet) {
        super.clearAttribute(oldSet, newSet);
        // Each code in oldSet is reset to a fixed default: zero shadow values, no shadow list,
        // clip path, mask, filter or scroll delegate, ROW direction, NO_WRAP, STRETCH for both
        // alignments, FLEX_START justification and VISIBLE overflow. Code 70 is handed to the
        // background handler to undo.
        for (int t : oldSet.toArray()) {
            switch (t) {
                case 216:
                    ((YogaFlexLayout) mView).setBoxShadowOffsetX(0);
                    break;
                case 217:
                    ((YogaFlexLayout) mView).setBoxShadowOffsetY(0);
                    break;
                case 218:
                    ((YogaFlexLayout) mView).setBoxShadowBlurRadius(0);
                    break;
                case 219:
                    ((YogaFlexLayout) mView).setBoxShadowColor(0);
                    break;
                case 215:
                    ((YogaFlexLayout) mView).setBoxShadow(null);
                    break;
                case 70:
                    getAttributeHandler().clearAttributes();
                    break;
                case 254:
                    ((YogaFlexLayout) mView).setClipPath(null);
                    break;
                case 32:
                    ((YogaFlexLayout) mView).setFlexDirection(YogaFlexDirection.ROW);
                    break;
                case 248:
                    ((YogaFlexLayout) mView).setMaskView(null);
                    break;
                case 50:
                    ((YogaFlexLayout) mView).setWrap(YogaWrap.NO_WRAP);
                    break;
                case 33:
                    ((YogaFlexLayout) mView).setAlignItems(YogaAlign.STRETCH);
                    break;
                case 48:
                    ((YogaFlexLayout) mView).setOverflow(YogaOverflow.VISIBLE);
                    break;
                case 302:
                    ((YogaFlexLayout) mView).setFilter(null);
                    break;
                case 34:
                    ((YogaFlexLayout) mView).setJustifyContent(YogaJustify.FLEX_START);
                    break;
                case 277:
                    ((YogaFlexLayout) mView).setYogaScrollDelegate(null);
                    break;
                case 51:
                    ((YogaFlexLayout) mView).setAlignContent(YogaAlign.STRETCH);
                    break;
                default:
                    break;
            }
        }

        // Children are checked again after the reset, just as after an apply.
        updateChildLayoutParams();
    }

    @Override
    protected View createView(LegoContext legoContext, Node rawNode) {
        return createYogaView(legoContext, rawNode);
    }

    /**
     * When the component view pool is enabled, the layout comes from the ViewPool singleton;
     * otherwise a fresh YogaLayoutV8 is built from the context.
     */
    protected YogaFlexLayout createYogaView(LegoContext legoContext, Node rawNode) {
        YogaFlexLayout frameLayout;
        if (isEnableUseComponentViewPool()) {
            frameLayout = com.valdanor.pinduoduo.lego.v8.pool.ViewPool.getInstance().obtainYogaLayout(legoContext);
        } else {
            frameLayout = new YogaLayoutV8(legoContext.getContext());
        }
        return frameLayout;
    }

    @Override
    ViewGroup.LayoutParams createLayoutParams() {
        return parseTrackData();
    }

    /**
     * Routes every child through getCachedLayoutParams, so a component's cached params take
     * precedence over freshly built ones.
     */
    @Override
    ViewGroup.LayoutParams getChildLayoutParams(BaseComponent component) {
        return getCachedLayoutParams(component);
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }

    /**
     * Handler for code 70: applyAttributes receives the full styleState and clearAttributes undoes
     * it. The only implementation created here is BackgroundImageHandler.
     */
    public interface AttributeHandler {
        void applyAttributes(StyleState styleState);

        void clearAttributes();
    }

    /**
     * Returns a new YogaComponent on each call.
     */
    public static class Factory implements ComponentFactory {

        @Override
        public BaseComponent create(LegoContext legoContext, Node rawNode) {
            return new YogaComponent(legoContext, rawNode);
        }
    }
}
