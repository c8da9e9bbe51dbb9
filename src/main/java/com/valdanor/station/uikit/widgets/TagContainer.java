/*
 * Lays out children in a single vertically centred row separated by spacing, and hides any child
 * that does not fit in the remaining width. onMeasure measures children without a width limit,
 * counts the ones that still fit under the parent's width and takes the tallest child's height.
 * onLayout places children from left to right, sets each child that overflows to GONE and posts
 * another layout pass so the next measure skips it. getTagListWidth estimates the row width from
 * text measurement instead of measured sizes.
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

public class TagContainer extends ViewGroup {
    private static final int DEFAULT_SPACING = ScreenUtil.dip2px(4.0F);

    /**
     * Horizontal gap in px between neighbouring children, taken from attribute index 0 with 4dp as
     * the default; it stays 0 if the attribute array is null.
     */
    int spacing;

    public TagContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TagContainer, defStyleAttr, 0);
        if (null != arr) {
            spacing = arr.getDimensionPixelSize(0, DEFAULT_SPACING);
            arr.recycle();
        }
    }

    /**
     * Counts only TextView children, including GONE ones, as text width plus horizontal padding.
     * Spacing is added for each TextView whose child index is above 0. Example: two tags measuring
     * 30 and 40px with 8px padding each and spacing 4 give 38 + 4 + 48 = 90.
     */
    public float getTagListWidth() {
        float tagListWidth = 0;
        int childCount = getChildCount();
        for (int i = 0 ; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView instanceof TextView) {
                TextView childTextView = (TextView) childView;
                int hPadding = childTextView.getPaddingLeft() + childTextView.getPaddingRight();
                CharSequence childViewText = childTextView.getText();
                if (null != childViewText) {
                    String tagText = childViewText.toString();
                    float textMeasuredRealWidth = childTextView.getPaint().measureText(tagText) + hPadding;
                    tagListWidth += textMeasuredRealWidth;
                }
                //非第一个子元素加上间隔
                tagListWidth += i > 0 ? spacing : 0;
            }
        }

        return tagListWidth;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // width is the width still free, reduced after each child that is placed.
        int width = right - left;
        int height = bottom - top;

        int start = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childHeight = child.getMeasuredHeight();

            if (child.getVisibility() != GONE) {

                //自测长度不超过剩余长度，正常布局
                if (width >= child.getMeasuredWidth()) {
                    child.layout(start, (height - childHeight) / 2,
                            start + child.getMeasuredWidth(), (height + childHeight) / 2);
                    start += child.getMeasuredWidth() + spacing;
                    width -= child.getMeasuredWidth() + spacing;
                } else {
                    // 自测长度超过剩余长度，隐藏该控件
                    NullSafeOps.safeSetVisibility(child, GONE);
                    // 重新布局
                    post(this::requestLayout);
                }

            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int childCount = getChildCount();

        int maxHeight = 0;
        int childState = 0;

        // 子元素宽度不受限制地测量，高度沿用父容器给出的约束
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST);

        int totalWidthUsed = 0;

        // 父容器给出的宽度上限
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            measureChild(child, childWidthMeasureSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            childState = combineMeasuredStates(childState, child.getMeasuredState());

            // The first counted child adds no spacing. A child that would overflow is skipped, but
            // later narrower ones can still be counted, the same greedy fit onLayout uses.
            int widthWithChild = (totalWidthUsed == 0 ? 0 : spacing) + child.getMeasuredWidth() + totalWidthUsed;
            // 当前标签可以放进当前行，则计入已用宽度（wrap_content不能超过parent）
            if (widthWithChild <= selfWidth) {
                totalWidthUsed = widthWithChild;
            }
        }

        // The width is capped at the parent's size, and the height is the tallest visible child,
        // with the children's measured states merged in.
        setMeasuredDimension(resolveSizeAndState(Math.min(totalWidthUsed, selfWidth), widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }


}
