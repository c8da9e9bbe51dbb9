/*
 * Lays out children in rows that wrap when the next child would pass the measured width minus the
 * right padding. onMeasure computes one rectangle per child into childRects and sets the final
 * size, and onLayout then places each child from the rectangle at its index. With the "horizontal"
 * attribute, rows fill from the right edge, mirroring the default left-to-right placement.
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;

import java.util.ArrayList;
import java.util.List;

public class LabelLayout extends LinearLayout {
    /** 存放子控件的坐标数组 */
    private List<int[]> childRects;
    private int orientation;  //方向
    float horizontalSpacing;  //水平间距
    float verticalSpacing;    //垂直间距
    /**
     * Both paddings are captured in the constructor, so padding set later is not seen by the
     * layout.
     */
    private int paddingLeft;     //左内边距
    private int paddingRight;    //右内边距

    public LabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LabelLayout);
        String attrs_orientation = typedArray.getString(0);
        // Any other value, including a missing attribute, gives left-to-right order.
        if (TextUtils.equals(attrs_orientation, "horizontal")) {
            orientation = 2;
        } else {
            orientation = 1;
        }
        horizontalSpacing = typedArray.getDimension(1, 0);
        verticalSpacing = typedArray.getDimension(2, 0);
        typedArray.recycle();
        childRects = new ArrayList<>();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Relies on onMeasure having filled one rectangle per child.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            int[] rects = SafeCalls.listGet(childRects, i);
            view.layout(SafeCalls.arrayGet(rects, 0), SafeCalls.arrayGet(rects, 1), SafeCalls.arrayGet(rects, 2), SafeCalls.arrayGet(rects, 3));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call sets a provisional measured width, which the wrap test and the mirrored
        // positions use before the final size is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        int iX = paddingLeft;
        int iY = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        childRects.clear();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            LayoutParams params = (LayoutParams) childView.getLayoutParams();
            // The first child with a positive height sets the height of the first row, margins
            // included.
            if (maxHeight == 0 && childView.getMeasuredHeight() > 0) {
                maxHeight = params.topMargin + childView.getMeasuredHeight() + params.bottomMargin;
            }
            // A child only wraps when it is not the first in its row, so a child wider than the
            // row still gets a row to itself. The next row is moved down by the wrapping child's
            // own height with margins, and that amount is also added to the total height.
            if (iX > paddingLeft && iX + params.leftMargin + childView.getMeasuredWidth() + params.rightMargin + paddingRight > getMeasuredWidth()) {
                iX = paddingLeft;
                iY += params.topMargin + childView.getMeasuredHeight() + params.bottomMargin;
                maxHeight += params.topMargin + childView.getMeasuredHeight() + params.bottomMargin;
            }
            if (childView.getMeasuredWidth() > 0) {
                if (orientation == 2) {
                    // 横向
                    childRects.add(new int []{getMeasuredWidth() - iX - params.rightMargin - childView.getMeasuredWidth(),
                            iY + params.topMargin,
                            getMeasuredWidth() - iX - params.rightMargin,
                            iY + params.topMargin + childView.getMeasuredHeight()});
                } else {
                    // 竖向
                    childRects.add(new int[]{iX + params.leftMargin,
                            iY + params.topMargin,
                            iX + params.leftMargin + childView.getMeasuredWidth(),
                            iY + params.topMargin + childView.getMeasuredHeight()});
                }
                iX += params.leftMargin + childView.getMeasuredWidth() + params.rightMargin;
            } else {
                // A child with zero width gets an empty rectangle and does not move iX.
                childRects.add(new int[]{0, 0, 0, 0});
            }
            // maxWidth includes the left padding but not the right padding.
            if (iX > maxWidth) {
                maxWidth = iX;
            }
        }
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An EXACTLY spec replaces the computed size on that axis.
        if (specHeightMode == MeasureSpec.EXACTLY) {
            maxHeight = specHeightSize;
        }
        if (specWidthMode == MeasureSpec.EXACTLY) {
            maxWidth = specWidthSize;
        }
        if (orientation == 2) {
            // Mirrored positions were computed against the provisional width; align them to the final width.
            int shift = getMeasuredWidth() - maxWidth;
            for (int[] rect : childRects) {
                // Empty rectangles from zero-width children are left at zero.
                if (rect[2] > rect[0]) {
                    rect[0] -= shift;
                    rect[2] -= shift;
                }
            }
        }
        setMeasuredDimension(maxWidth, maxHeight);

    }


}
