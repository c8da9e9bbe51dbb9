package com.valdanor.pinduoduo.lego.v8.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaOverflow;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;

/**
 * Container of the absolute component: each child sits at the left and top offsets of its
 * FlexLayoutParams (YogaLayoutV8's KEY_ constants), at its params' width and height when they are given
 * and at its measured size otherwise. No flex layout runs here.
 */
public class LegoAbsoluteLayout extends YogaFlexLayout {

    private final YogaLayoutV8.ChildrenSkewAndClip childrenSkewAndClip = new YogaLayoutV8.ChildrenSkewAndClip();

    public LegoAbsoluteLayout(Context context) {
        this(context, null);
    }

    public LegoAbsoluteLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LegoAbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOverflow(YogaOverflow overflow) {
        setClipChildren(overflow != YogaOverflow.VISIBLE);
        invalidate();
    }

    @Override
    public void setClipPath(Path clipPath) {
        childrenSkewAndClip.setClipPath(clipPath);
        invalidate();
    }

    public void setSkewX(float skewX) {
        childrenSkewAndClip.setSkewX(skewX);
        invalidate();
    }

    public void setSkewY(float skewY) {
        childrenSkewAndClip.setSkewY(skewY);
        invalidate();
    }

    public void setCornerRadius(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        childrenSkewAndClip.setCornerRadius(topLeft, topRight, bottomLeft, bottomRight);
        invalidate();
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
        requestLayout();
    }

    @Override
    public void detachAllViewsFromParent() {
        super.detachAllViewsFromParent();
    }

    @Override
    public void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }

    @Override
    public void onChildAttached(View view) {
        requestLayout();
    }

    @Override
    public void attachChild(FlexLayoutParams childParams, View child) {
        if (childParams != null) {
            child.setLayoutParams(childParams);
        }
        requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = childrenSkewAndClip.applyBeforeChildren(canvas, getWidth(), getHeight());
        super.dispatchDraw(canvas);
        childrenSkewAndClip.restoreAfterChildren(canvas, saveCount);
    }

    private static float value(FlexLayoutParams params, int key, float def) {
        Float value = params.floatValues.get(key);
        return value == null ? def : value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int childWidthSpec;
            int childHeightSpec;
            float left = 0;
            float top = 0;
            if (lp instanceof FlexLayoutParams) {
                FlexLayoutParams params = (FlexLayoutParams) lp;
                float width = value(params, YogaLayoutV8.KEY_WIDTH, -1);
                float height = value(params, YogaLayoutV8.KEY_HEIGHT, -1);
                childWidthSpec = width >= 0
                        ? MeasureSpec.makeMeasureSpec(Math.round(width), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                childHeightSpec = height >= 0
                        ? MeasureSpec.makeMeasureSpec(Math.round(height), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                left = value(params, YogaLayoutV8.KEY_POSITION_LEFT, 0);
                top = value(params, YogaLayoutV8.KEY_POSITION_TOP, 0);
            } else {
                childWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0, lp.width);
                childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, lp.height);
            }
            child.measure(childWidthSpec, childHeightSpec);
            maxWidth = Math.max(maxWidth, Math.round(left) + child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, Math.round(top) + child.getMeasuredHeight());
        }
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(maxHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int left = getPaddingLeft();
            int top = getPaddingTop();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof FlexLayoutParams) {
                left += Math.round(value((FlexLayoutParams) lp, YogaLayoutV8.KEY_POSITION_LEFT, 0));
                top += Math.round(value((FlexLayoutParams) lp, YogaLayoutV8.KEY_POSITION_TOP, 0));
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
