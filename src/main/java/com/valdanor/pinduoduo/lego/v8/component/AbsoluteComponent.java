/*
 * Builds a component whose view is a LegoAbsoluteLayout and pushes changed style attributes onto
 * that view. createView delegates to the overridable createAbsoluteLayout, and the result becomes
 * mView, which every cast in this class assumes. applyAttribute and clearAttribute walk the same
 * dirty attribute ids. The first sets each value from the StyleState, and the second resets it to
 * a neutral value such as null, 0 or visible overflow. Background images go through one lazily
 * created BackgroundImageHandler. Child layout params reuse a child's cached params and otherwise
 * fall back to wrap-content FlexLayoutParams.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaOverflow;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.el.v8.regexp.PathBuilder;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.view.LegoAbsoluteLayout;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaScrollDelegate;

public class AbsoluteComponent extends ComponentGroup
{
    /**
     * Builds a new AbsoluteComponent on every call; no instance is shared between nodes.
     */
    public static class Factory implements ComponentFactory
    {
        @Override
        public BaseComponent create(LegoContext context, Node node)
        {
            return new AbsoluteComponent(context, node);
        }
    }

    /**
     * Created on first use and then kept for the component's life, so the same load target is
     * reused across style updates.
     */
    private YogaComponent.AttributeHandler backgroundHandler;

    public AbsoluteComponent(LegoContext context, Node node)
    {
        super(context, node);
    }

    /**
     * Both applyAttribute and clearAttribute go through this getter, so clearing before any apply
     * still creates a handler whose clear resets the background.
     */
    private YogaComponent.AttributeHandler getBackgroundHandler()
    {
        if (backgroundHandler == null)
        {
            backgroundHandler = new BackgroundImageHandler(this);
        }
        return backgroundHandler;
    }

    /**
     * Hook for subclasses that need a different LegoAbsoluteLayout; the returned view must still
     * be a LegoAbsoluteLayout, because applyAttribute and clearAttribute cast mView to it.
     */
    protected LegoAbsoluteLayout createAbsoluteLayout(LegoContext context, Node node)
    {
        return new LegoAbsoluteLayout(context.getContext());
    }

    @Override
    public void applyAttribute(StyleState style, IntSet dirtyAttribute)
    {
        // The superclass applies its attributes first. The null check comes after it, so a null
        // style still reaches the superclass but sets nothing here.
        super.applyAttribute(style, dirtyAttribute);
        if (style == null)
        {
            return;
        }
        // Each dirty id is handled on its own. Ids without a case fall to default and are left to
        // the superclass.
        for (int attributeId : dirtyAttribute.toArray())
        {
            switch (attributeId)
            {
                case 70:
                    // The handler starts a load only when the style's background URL is non-empty;
                    // otherwise the current background stays.
                    getBackgroundHandler().applyAttributes(style);
                    break;
                case 48:
                    ((LegoAbsoluteLayout) mView).setOverflow(style.overflow);
                    break;
                case 254:
                    ((LegoAbsoluteLayout) mView).setClipPath(PathBuilder.createPath(style.clipPath, legoContext));
                    break;
                case 302:
                    ((LegoAbsoluteLayout) mView).setFilter(style.filter);
                    break;
                case 277:
                    // A scroll predicate is installed only when the canScroll expression exists
                    // and is defined. Otherwise any earlier delegate is removed, so an old
                    // predicate stops answering.
                    if (attr.canScrollNode != null && attr.canScrollNode.type != Parser.Node.TYPE_UNDEFINED)
                    {
                        ((LegoAbsoluteLayout) mView).setYogaScrollDelegate(new YogaScrollDelegate()
                        {
                            @Override
                            public boolean canScroll(int direction)
                            {
                                try
                                {
                                    // Runs the expression with the scroll direction as its single
                                    // argument each time the layout asks, so the answer follows
                                    // current script state. Any evaluation error is printed and
                                    // counts as not scrollable.
                                    return legoContext.getScriptEngine().evaluateNodeWithArg(attr.canScrollNode, new Parser.Node(direction)).toBool();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        });
                    }
                    else
                    {
                        ((LegoAbsoluteLayout) mView).setYogaScrollDelegate(null);
                    }
                    break;
                case 248:
                    // Failures in setMaskView are printed and swallowed, so the remaining dirty
                    // ids in this pass are still applied.
                    try
                    {
                        ((LegoAbsoluteLayout) mView).setMaskView(style.maskView);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 215:
                    ((LegoAbsoluteLayout) mView).setBoxShadow(style.shadows);
                    break;
                case 216:
                    ((LegoAbsoluteLayout) mView).setBoxShadowOffsetX(style.boxShadowOffsetX);
                    break;
                case 217:
                    ((LegoAbsoluteLayout) mView).setBoxShadowOffsetY(style.boxShadowOffsetY);
                    break;
                case 218:
                    ((LegoAbsoluteLayout) mView).setBoxShadowBlurRadius(style.boxShadowBlurRadius);
                    break;
                case 219:
                    ((LegoAbsoluteLayout) mView).setBoxShadowColor(style.boxShadowColor);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wrap-content in both directions; serves as this component's own params and as the fallback
     * for children.
     */
    YogaFlexLayout.FlexLayoutParams defaultLayoutParams()
    {
        return new YogaFlexLayout.FlexLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Uses the child's cached params when present, so params set earlier survive re-adding.
     * Otherwise it calls the superclass version directly, because the overridden
     * getChildLayoutParams would loop back here. That version returns createLayoutParams, which
     * here is a FlexLayoutParams, so the cast holds.
     */
    YogaFlexLayout.FlexLayoutParams getCachedOrDefaultLayoutParams(BaseComponent component)
    {
        if (component.getCacheLayoutParams() != null)
        {
            return component.getCacheLayoutParams();
        }
        return (YogaFlexLayout.FlexLayoutParams) super.getChildLayoutParams(component);
    }

    @Override
    protected void clearAttribute(IntSet dirtyAttribute, IntSet attribute)
    {
        // Mirrors applyAttribute case by case. Each case restores the unset state, for example
        // overflow back to VISIBLE and the shadow offsets, blur and color to 0.
        super.clearAttribute(dirtyAttribute, attribute);
        for (int attr : dirtyAttribute.toArray())
        {
            switch (attr)
            {
                case 70:
                    getBackgroundHandler().clearAttributes();
                    break;
                case 48:
                    ((LegoAbsoluteLayout) mView).setOverflow(YogaOverflow.VISIBLE);
                    break;
                case 254:
                    ((LegoAbsoluteLayout) mView).setClipPath(null);
                    break;
                case 302:
                    ((LegoAbsoluteLayout) mView).setFilter(null);
                    break;
                case 277:
                    ((LegoAbsoluteLayout) mView).setYogaScrollDelegate(null);
                    break;
                case 248:
                    ((LegoAbsoluteLayout) mView).setMaskView(null);
                    break;
                case 215:
                    ((LegoAbsoluteLayout) mView).setBoxShadow(null);
                    break;
                case 216:
                    ((LegoAbsoluteLayout) mView).setBoxShadowOffsetX(0);
                    break;
                case 217:
                    ((LegoAbsoluteLayout) mView).setBoxShadowOffsetY(0);
                    break;
                case 218:
                    ((LegoAbsoluteLayout) mView).setBoxShadowBlurRadius(0);
                    break;
                case 219:
                    ((LegoAbsoluteLayout) mView).setBoxShadowColor(0);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected View createView(LegoContext context, Node node)
    {
        return createAbsoluteLayout(context, node);
    }

    @Override
    protected NodeDescription getNodeDescription()
    {
        return new NodeDescription("View", 116);
    }

    @Override
    ViewGroup.LayoutParams createLayoutParams()
    {
        return defaultLayoutParams();
    }

    /**
     * Every add and attach path in ComponentGroup asks here, so cached params win over fresh
     * defaults for all children.
     */
    @Override
    ViewGroup.LayoutParams getChildLayoutParams(BaseComponent component)
    {
        return getCachedOrDefaultLayoutParams(component);
    }
}
