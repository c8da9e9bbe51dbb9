/*
 * Arranges visible children left to right and wraps them onto a new row when the next child would
 * pass the inner width, much like words in a line of text. onMeasure walks the children once to
 * find the widest row and the sum of row heights, and sizes the view from them. onLayout repeats
 * the same wrapping with the children's measured sizes and stores each row's children, height and
 * starting x in three parallel lists. It then places every child, using the container gravity for
 * row alignment and block offset and each child's own gravity for its place inside its row. The
 * layout-params overrides make sure every child carries FlowLayoutParams, which both passes cast
 * to.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {
    /**
     * Container gravity, which always holds both a horizontal and a vertical part: the constructor
     * sets start|top, and setGravity adds start or top when a part is missing.
     */
    private int gravity;

    /**
     * Children of each row, in child order. Index i here matches index i in rowHeights and
     * rowHorizontalOffsets, and all three lists are cleared and rebuilt on every onLayout.
     */
    private final List<List<View>> rows;

    /**
     * Height of each row: its tallest child plus that child's top and bottom margins.
     */
    private final List<Integer> rowHeights;

    /**
     * Left x of each row before the first child's margin: the row's slack times the horizontal
     * bias, plus the left padding.
     */
    private final List<Integer> rowHorizontalOffsets;

    public FlowLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FlowLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // isRtlLayout always returns true, so the default gravity is start combined with top.
        this.gravity = (isRtlLayout() ? Gravity.START : Gravity.LEFT) | Gravity.TOP;
        this.rows = new ArrayList();
        this.rowHeights = new ArrayList();
        this.rowHorizontalOffsets = new ArrayList();
    }

    private static boolean isRtlLayout() {
        return true;
    }

    /**
     * Wraps params of another type in FlowLayoutParams, keeping width and height; used when a
     * child arrives with non-flow params.
     */
    protected FlowLayoutParams convertLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new FlowLayoutParams(layoutParams);
    }

    public FlowLayoutParams createLayoutParams(AttributeSet attributeSet) {
        return new FlowLayoutParams(getContext(), attributeSet);
    }

    protected FlowLayoutParams createDefaultLayoutParams() {
        // -2 is WRAP_CONTENT, so children added without params wrap their content in both
        // directions.
        return new FlowLayoutParams(-2, -2);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Rejecting any other params type makes the framework convert them through
        // generateLayoutParams, so the FlowLayoutParams casts in onMeasure and onLayout hold.
        return super.checkLayoutParams(layoutParams) && (layoutParams instanceof FlowLayoutParams);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return createLayoutParams(attributeSet);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return convertLayoutParams(layoutParams);
    }

    public static class FlowLayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * -1 sets no vertical bits, so Gravity.isVertical fails in onLayout and the child sits at
         * the top of its row.
         */
        public int gravity = -1;

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        public FlowLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public FlowLayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }
    }

    public int getGravity() {
        return this.gravity;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float horizontalBias;
        int verticalOffset;
        // The row lists are rebuilt from scratch on each pass, so nothing from an earlier layout
        // carries over.
        this.rows.clear();
        this.rowHeights.clear();
        this.rowHorizontalOffsets.clear();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        // paddingTop starts at the top padding and only adds up the heights of finished rows, for
        // use in contentHeight.
        int paddingTop = getPaddingTop() + 0;
        List<View> currentRow = new ArrayList<>();
        // Only center and right are recognised; start (which masks to left) and every other
        // value fall to bias 0, so rows are left aligned. Example: width 300, row width 200,
        // center gives offset 50 plus left padding.
        int horizontalGravity = this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
            horizontalBias = 0.5f;
        } else if (horizontalGravity != Gravity.RIGHT) {
            horizontalBias = 0.0f;
        } else {
            horizontalBias = 1.0f;
        }
        int rowWidth = 0;
        int rowHeight = 0;
        // Split the visible children into rows that fit into the width
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() != View.GONE) {
                FlowLayoutParams flowLayoutParams = (FlowLayoutParams) childAt.getLayoutParams();
                int measuredWidth = childAt.getMeasuredWidth() + flowLayoutParams.leftMargin + flowLayoutParams.rightMargin;
                int measuredHeight = childAt.getMeasuredHeight() + flowLayoutParams.bottomMargin + flowLayoutParams.topMargin;
                // A child that overflows the current row closes that row first. If the row is
                // still empty (rowWidth 0) and one child alone is wider than the inner width, an
                // empty row of height 0 is recorded and the child starts the next row by itself,
                // so it is never dropped.
                if (rowWidth + measuredWidth > width) {
                    this.rowHeights.add(Integer.valueOf(rowHeight));
                    this.rows.add(currentRow);
                    // Offset example: width 300, row width 240 and right bias 1.0 give (300 - 240)
                    // * 1.0 = 60, plus the left padding. The float product is truncated toward
                    // zero.
                    this.rowHorizontalOffsets.add(Integer.valueOf(((int) (((float) (width - rowWidth)) * horizontalBias)) + getPaddingLeft()));
                    paddingTop += rowHeight;
                    rowHeight = 0;
                    currentRow = new ArrayList<>();
                    rowWidth = 0;
                }
                rowWidth += measuredWidth;
                rowHeight = Math.max(rowHeight, measuredHeight);
                currentRow.add(childAt);
            }
        }
        // The last row is still open after the loop and is closed here. With no visible children,
        // this records one empty row of height 0.
        this.rowHeights.add(Integer.valueOf(rowHeight));
        this.rows.add(currentRow);
        this.rowHorizontalOffsets.add(Integer.valueOf(((int) (((float) (width - rowWidth)) * horizontalBias)) + getPaddingLeft()));
        // paddingTop here has accumulated all earlier row heights, so this is the full content
        // height including top and bottom padding.
        int contentHeight = paddingTop + rowHeight + getPaddingBottom();
        int verticalGravity = this.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            // Center splits the slack evenly; for example, height 500 and content 200 give 150.
            // When the content is taller than the view, the offset is negative and the rows shift
            // up. Bottom puts the last row against the bottom edge, and any other value gives 0.
            verticalOffset = (height - contentHeight) / 2;
        } else if (verticalGravity != Gravity.BOTTOM) {
            verticalOffset = 0;
        } else {
            verticalOffset = height - contentHeight;
        }
        int rowCount = NullSafeOps.size(this.rows);
        // rowTop starts below the top padding and grows by each row height. verticalOffset is
        // added per child rather than folded into rowTop.
        int rowTop = getPaddingTop() + 0;
        // Place the children row by row
        for (int row = 0; row < rowCount; row++) {
            int lineHeight = UnboxGuard.intValue((Integer) NullSafeOps.get(this.rowHeights, row));
            List children = (List) NullSafeOps.get(this.rows, row);
            int childLeft = UnboxGuard.intValue((Integer) NullSafeOps.get(this.rowHorizontalOffsets, row));
            int childCount = NullSafeOps.size(children);
            for (int i = 0; i < childCount; i++) {
                View view = (View) NullSafeOps.get(children, i);
                if (view.getVisibility() != View.GONE) {
                    FlowLayoutParams childParams = (FlowLayoutParams) view.getLayoutParams();
                    // Children with MATCH_PARENT height (-1) are measured again here, now that the
                    // row height is known, so they stretch to fill the row. Example: row height 50
                    // with margins 5 and 5 gives an exact height of 40.
                    if (childParams.height == -1) {
                        int childWidth;
                        int childWidthMode;
                        if (childParams.width == -1) {
                            // Match parent widths fill the inner width minus the child's own
                            // horizontal margins, as in onMeasure.
                            childWidth = width - childParams.leftMargin - childParams.rightMargin;
                            childWidthMode = MeasureSpec.EXACTLY;
                        } else if (childParams.width < 0) {
                            childWidth = width;
                            childWidthMode = MeasureSpec.AT_MOST;
                        } else {
                            childWidth = childParams.width;
                            childWidthMode = MeasureSpec.EXACTLY;
                        }
                        view.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMode), MeasureSpec.makeMeasureSpec(((lineHeight - childParams.topMargin) - childParams.bottomMargin) + 0, MeasureSpec.EXACTLY));
                    }
                    int childMeasuredWidth = view.getMeasuredWidth();
                    int childMeasuredHeight = view.getMeasuredHeight();
                    int childTopOffset = 0;
                    // Only the vertical bits of the child gravity decide its place inside its row;
                    // center_vertical and bottom shift the child, anything else is top.
                    if (Gravity.isVertical(childParams.gravity)) {
                        int childGravity = childParams.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                        if (childGravity == Gravity.CENTER_VERTICAL || childGravity == Gravity.CENTER) {
                            // Example: row height 50, child height 30 and no margins give 10 for
                            // center and 20 for bottom.
                            childTopOffset = (((lineHeight - childMeasuredHeight) - childParams.topMargin) - childParams.bottomMargin) / 2;
                        } else if (childGravity == Gravity.BOTTOM) {
                            childTopOffset = ((lineHeight - childMeasuredHeight) - childParams.topMargin) - childParams.bottomMargin;
                        }
                    }
                    // Each child starts at the row's running x plus its left margin. The right
                    // edge uses the measured width, so the right margin only pushes the next
                    // child's x further along.
                    view.layout(childParams.leftMargin + childLeft, childParams.topMargin + rowTop + childTopOffset + verticalOffset, childLeft + childMeasuredWidth + childParams.leftMargin, childMeasuredHeight + rowTop + childParams.topMargin + childTopOffset + verticalOffset);
                    childLeft += childMeasuredWidth + childParams.leftMargin + childParams.rightMargin;
                }
            }
            rowTop += lineHeight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets a provisional measured size, which setMeasuredDimension replaces at
        // the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // availableWidth is the width spec size less the horizontal padding, and it is the wrap
        // limit here, just as the inner width is in onLayout.
        int availableWidth = (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()) - getPaddingRight();
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // totalHeight starts with the vertical padding, so the result includes both paddings. With
        // no children, the view measures as its padding only, with a content width of 0.
        int totalHeight = getPaddingTop() + getPaddingBottom() + 0;
        int childCount = getChildCount();
        int rowHeight = 0;
        int rowWidth = 0;
        int maxRowWidth = 0;
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            boolean isLast = i == childCount - 1;
            // A GONE child takes no space. When it is the last child, it must still close the open
            // row, because only the last-child check in the visible branch would otherwise do so.
            if (childAt.getVisibility() == View.GONE) {
                if (isLast) {
                    maxRowWidth = Math.max(maxRowWidth, rowWidth);
                    totalHeight += rowHeight;
                }
            } else {
                int previousRowWidth = rowWidth;
                // measureChildWithMargins measures against the parent specs, with rowWidth and
                // totalHeight counted as used space. The child is then measured again below with
                // this layout's own specs, and that second result is the one used.
                measureChildWithMargins(childAt, widthMeasureSpec, rowWidth, heightMeasureSpec, totalHeight);
                FlowLayoutParams flowLayoutParams = (FlowLayoutParams) childAt.getLayoutParams();
                int childWidth;
                int childWidthMode;
                if (flowLayoutParams.width == -1) {
                    childWidth = availableWidth - (flowLayoutParams.leftMargin + flowLayoutParams.rightMargin);
                    childWidthMode = MeasureSpec.EXACTLY;
                } else if (flowLayoutParams.width < 0) {
                    childWidth = availableWidth;
                    childWidthMode = MeasureSpec.AT_MOST;
                } else {
                    childWidth = flowLayoutParams.width;
                    childWidthMode = MeasureSpec.EXACTLY;
                }
                int childHeight;
                int childHeightMode;
                // A fixed height is measured exactly. Otherwise the child may use up to the full
                // parent height spec, or is unconstrained when the parent height is unspecified.
                if (flowLayoutParams.height >= 0) {
                    childHeight = flowLayoutParams.height;
                    childHeightMode = MeasureSpec.EXACTLY;
                } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                    childHeight = 0;
                    childHeightMode = MeasureSpec.UNSPECIFIED;
                } else {
                    childHeight = size;
                    childHeightMode = MeasureSpec.AT_MOST;
                }
                int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, childWidthMode);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, childHeightMode);
                childAt.measure(childWidthSpec, childHeightSpec);
                int usedWidth = childAt.getMeasuredWidth() + flowLayoutParams.leftMargin + flowLayoutParams.rightMargin;
                rowWidth = previousRowWidth + usedWidth;
                // Wrap example: available width 300, children 120, 120 and 100 wide and 40, 50 and
                // 30 tall, no margins. 120 and 240 fit, giving row height 50. 340 exceeds 300, so
                // maxRowWidth becomes 240, totalHeight gains 50, and the third child opens a row
                // 100 wide and 30 tall. Being last, it adds 30, for a total of padding plus 80.
                if (rowWidth > availableWidth) {
                    // The child starts a new row
                    maxRowWidth = Math.max(maxRowWidth, previousRowWidth);
                    totalHeight += rowHeight;
                    rowHeight = childAt.getMeasuredHeight() + flowLayoutParams.topMargin + flowLayoutParams.bottomMargin;
                    rowWidth = usedWidth;
                } else {
                    rowHeight = Math.max(rowHeight, childAt.getMeasuredHeight() + flowLayoutParams.topMargin + flowLayoutParams.bottomMargin);
                }
                // Only the last child closes the final row, so maxRowWidth and totalHeight are
                // complete only once the loop ends.
                if (isLast) {
                    maxRowWidth = Math.max(maxRowWidth, rowWidth);
                    totalHeight += rowHeight;
                }
            }
        }
        int contentWidth = maxRowWidth + getPaddingLeft() + getPaddingRight();
        int measuredWidth;
        if (widthMode != MeasureSpec.EXACTLY) {
            measuredWidth = contentWidth;
        } else {
            // With an exact width spec the spec size is reported.
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        int measuredHeight;
        if (heightMode != MeasureSpec.EXACTLY) {
            // Outside EXACTLY, including AT_MOST, the content height is reported even when it
            // exceeds the spec size; the same holds for the width above.
            measuredHeight = totalHeight;
        } else {
            measuredHeight = size;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setGravity(int gravity) {
        // A call with the value already stored returns early, with no relayout.
        if (this.gravity != gravity) {
            // RELATIVE_HORIZONTAL_GRAVITY_MASK covers start and end as well as left and right, so
            // start is added only when no horizontal bits are set at all.
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
                gravity |= isRtlLayout() ? Gravity.START : Gravity.LEFT;
            }
            this.gravity = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0 ? gravity | Gravity.TOP : gravity;
            requestLayout();
        }
    }
}
