/*
 * Arranges adapter-supplied tag views into wrapped rows, left-aligned by default, or centered or
 * right-aligned according to contentAlign. refresh rebuilds the children from the adapter and
 * attaches click handlers that report the adapter position; TagCloudDataObserver calls refresh
 * again whenever the adapter reports a change. onMeasure walks the children to find the wrapped
 * height, and onLayout repeats the same wrapping rule at the final width. Both read the same
 * spacing and maxLines fields. Each layout pass records lineCount and layoutChildCount for
 * callers.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.LinkedList;

public class TagCloudLayout extends ViewGroup implements TagCloudRefreshable {
    /**
     * Rows used by the most recent layout pass. It is 0 with no children and at least 1 whenever
     * any child exists, even if every child is GONE.
     */
    protected int lineCount;
    /**
     * Row limit: children that would start a row beyond it are not placed. It defaults to
     * Integer.MAX_VALUE from TagCloudConfig.
     */
    protected int maxLines;
    protected int lineSpacing;
    protected int tagSpacing;
    // 0 = left, 1 = center, 2 = right
    private int contentAlign;
    /**
     * Click listener called with the adapter position. It is read at click time, so it can be set
     * before or after refresh.
     */
    private OnTagClickListener tagCloudAdapterHolder;
    /**
     * setAdapter gives this a non-null value at most once.
     */
    private BaseAdapter adapter;
    /**
     * Children placed by the most recent layout pass. It is less than the child count when
     * maxLines cuts the list short.
     */
    private int layoutChildCount;
    private TagCloudDataObserver dataObserver;
    /**
     * When true, refresh attaches no click handlers to new children. It starts from the singleLine
     * setting.
     */
    private boolean disableItemClick = false;

    public TagCloudLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TagCloudLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Maps the align string to contentAlign: center gives 1, right gives 2, and anything else
     * gives 0, including a null from a missing attribute.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TagCloudConfig configuration = new TagCloudConfig(context, attrs);
        lineSpacing = configuration.getLineSpacing();
        tagSpacing = configuration.getTagSpacing();
        maxLines = configuration.getMaxLines();
        disableItemClick = configuration.isSingleLine();
        if (NullSafeOps.safeStringEquals("center", configuration.getAlign())) {
            contentAlign = 1;
        } else if (NullSafeOps.safeStringEquals("right", configuration.getAlign())) {
            contentAlign = 2;
        } else {
            contentAlign = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Any value other than 1 or 2, including one set through setContentAlign, falls back to
        // left alignment.
        if (contentAlign == 1 || contentAlign == 2) {
            layoutAlignedRows(contentAlign == 1, l, t, r, b);
        } else {
            layoutLeftAligned(l, t, r, b);
        }
    }

    /**
     * Places children in one pass. A cursor moves right by each child's width plus tagSpacing and
     * wraps to the left padding when a child would cross the right padding. Example: width 300, no
     * padding, tagSpacing 10, widths 100, 100, 100: the cursor runs 0, 110, 220, and 220 + 100 >
     * 300 sends the third child to a new row.
     */
    private void layoutLeftAligned(int l, int t, int r, int b) {
        int requestedWidth = r - l;
        int childLeft = this.getPaddingLeft();
        int childTop = this.getPaddingTop();

        int paddingRight = getPaddingRight();
        int lineHeight = 0;

        lineCount = getChildCount() == 0 ? 0 : 1;
        layoutChildCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The height is raised before the wrap test, so a child that starts a new row also
            // counts toward the height of the row it leaves.
            lineHeight = Math.max(childHeight, lineHeight);

            if (childLeft + childWidth + paddingRight > requestedWidth) {
                // Stops at the first child that would open a row past maxLines, so that child and
                // every later one are left unplaced.
                if (lineCount >= maxLines) {
                    return;
                }
                childLeft = this.getPaddingLeft();
                childTop += lineSpacing + lineHeight;
                lineHeight = childHeight;
                lineCount++;
            }

            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

            childLeft += childWidth + tagSpacing;
            layoutChildCount++;
        }
    }

    /**
     * Works in two passes. The first groups visible children into rows without placing them. The
     * second positions each row from its total width. Each child keeps its measured height, and
     * each row is as tall as its tallest child.
     */
    private void layoutAlignedRows(boolean centerAlign, int l, int t, int r, int b) {
        int requestedWidth = r - l;
        int childLeft = this.getPaddingLeft();
        int paddingRight = getPaddingRight();
        int lineHeight = 0;

        lineCount = getChildCount() == 0 ? 0 : 1;
        layoutChildCount = 0;

        SparseArray<LinkedList<View>> lineViews = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            lineHeight = Math.max(childHeight, lineHeight);

            if (childLeft + childWidth + paddingRight > requestedWidth) {
                // Past maxLines the grouping ends, so later children are neither grouped nor
                // placed.
                if (lineCount >= maxLines) {break;}
                childLeft = this.getPaddingLeft();
                lineHeight = childHeight;
                lineCount++;
            }
            childLeft += childWidth + tagSpacing;

            // Lines are stored 0-based; the new list is also put at the previous index
            LinkedList<View> views = lineViews.get(lineCount);
            // Trace: the first child of row 1 stores a new list at 0 and 1. The first child of row
            // 2 overwrites index 1 with its own list and also stores it at 2. Index k-1 therefore
            // always ends up holding row k, which is what the second pass reads.
            if (views == null) {
                views = new LinkedList<>();
                lineViews.put(lineCount - 1, views);
            }
            views.add(child);
            lineViews.put(lineCount, views);
            layoutChildCount++;
        }
        int childTop = this.getPaddingTop(), childPosition = 0;
        // Reads rows 0 to lineCount-1 and stops at the first missing or empty row.
        for (int currenrLine = 0; currenrLine < lineCount; currenrLine++) {
            LinkedList<View> views = lineViews.get(currenrLine);
            if (views == null || NullSafeOps.safeLinkedListSize(views) == 0) {break;}
            // childLeft is reused here as the row's content width: the gaps between n tags, (n-1)
            // times tagSpacing, plus their measured widths.
            childLeft = (NullSafeOps.safeLinkedListSize(views) - 1) * tagSpacing;
            lineHeight = 0;
            for (View view : views) {
                childLeft += view.getMeasuredWidth();
                lineHeight = Math.max(view.getMeasuredHeight(), lineHeight);
            }
            // Example: width 300, no padding, tagSpacing 10, tags 100 and 60 give a content width
            // of 170. Center then starts at (300-170)/2 = 65 and right starts at 300-170 = 130,
            // and the second tag lands 110 further on. Centering ignores padding, while right
            // alignment subtracts paddingRight.
            if (centerAlign) {
                childPosition = (requestedWidth - childLeft) / 2;
            } else {
                childPosition = requestedWidth - childLeft - paddingRight;
            }
            // Each row starts below the previous row's tallest tag plus lineSpacing.

            childLeft = 0;
            int i = 0;
            for (View child : views) {
                // A tag's left edge is the row start plus the widths of the tags before it plus
                // one tagSpacing for each earlier tag.
                int position = childLeft + childPosition + tagSpacing * i++;
                child.layout(position, childTop, position + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                childLeft += child.getMeasuredWidth();
            }
            childTop += lineSpacing + lineHeight;
        }
    }

    /**
     * Measures every child that is not GONE against the parent spec minus padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired size passed is 0, so this is the spec size under EXACTLY and 0 otherwise. At
        // 0, every child with a positive width opens a new row.
        int requestedWidth = resolveSize(0, widthMeasureSpec);
        int childLeft = this.getPaddingLeft();
        int childTop = this.getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int lineHeight = 0;
        // Counts rows in a local; only the layout passes update the lineCount field.
        int mLineCount = getChildCount() == 0 ? 0 : 1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams childParams = child.getLayoutParams();
            int tempWidth = widthMeasureSpec;
            int tempHeight = heightMeasureSpec;
            tempWidth = getChildMeasureSpec(tempWidth, this.getPaddingLeft() + this.getPaddingRight(), childParams.width);
            tempHeight = getChildMeasureSpec(tempHeight, this.getPaddingTop() + this.getPaddingBottom(), childParams.height);
            child.measure(tempWidth, tempHeight);

            int childHeight = child.getMeasuredHeight();
            int childWidth = child.getMeasuredWidth();
            lineHeight = Math.max(childHeight, lineHeight);

            // Same wrapping rule as layoutLeftAligned, so the measured height follows the rows
            // that layout produces, with lineSpacing added once per row break.
            if (childLeft + childWidth + paddingRight > requestedWidth) {
                // Past maxLines, later children are still measured but add no rows and do not move
                // the cursor. Their heights still raise lineHeight.
                if (mLineCount >= maxLines) {
                    continue;
                }
                childLeft = this.getPaddingLeft();
                childTop += lineSpacing + lineHeight;
                lineHeight = childHeight;
                mLineCount++;
            }

            childLeft += childWidth + tagSpacing;
        }
        // The height is the top of the last row plus that row's height and the bottom padding,
        // then resolved against the height spec.
        int wantedHeight = childTop + lineHeight + paddingBottom;
        this.setMeasuredDimension(requestedWidth,
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    /**
     * Receives the adapter position of the clicked tag.
     */
    public interface OnTagClickListener {
        void onTagClick(int position);
    }

    /**
     * Copies only spacing and maxLines; align and singleLine from the config are not applied. A
     * null config is ignored.
     */
    public void setTagCloudConfiguration(TagCloudConfig configuration) {
        if (configuration == null) {
            return;
        }
        lineSpacing = configuration.getLineSpacing();
        tagSpacing = configuration.getTagSpacing();
        maxLines = configuration.getMaxLines();
        // refresh removes and re-adds the children, which requests a new measure and layout.
        refresh();
    }

    public int getContentAlign() {
        return contentAlign;
    }

    /**
     * Takes effect at the next layout pass. This setter, like the other plain setters here, does
     * not request one.
     */
    public void setContentAlign(int contentAlign) {
        this.contentAlign = contentAlign;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Affects only children created by a later refresh.
     */
    public void setDisableItemClick(boolean disableItemClick) {
        this.disableItemClick = disableItemClick;
    }

    public void setTagSpacing(int tagSpacing) {
        this.tagSpacing = tagSpacing;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Returns plain ViewGroup.LayoutParams read from XML, so children need only layout_width
        // and layout_height.
        return new LayoutParams(this.getContext(), attrs);
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setItemClickListener(OnTagClickListener listener) {
        this.tagCloudAdapterHolder = listener;
    }

    public int getLineCount() {
        return lineCount;
    }

    /**
     * Acts only while no adapter is held. A null argument just clears the children, and once a
     * non-null adapter is set, later calls are ignored and the observer stays registered on that
     * adapter.
     */
    public void setAdapter(BaseAdapter mAdapter) {
        if (adapter == null) {
            adapter = mAdapter;
            if (dataObserver == null) {
                // One observer is created and then reused for the life of the view.
                dataObserver = new TagCloudDataObserver(this);
            }
            if (adapter != null) {
                adapter.registerDataSetObserver(dataObserver);
            }
            refresh();
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public int getLayoutChildCount() {
        return layoutChildCount;
    }

    @Override
    public void refresh() {
        // A missing or empty adapter leaves the view with no children.
        if (adapter == null || adapter.getCount() == 0) {
            removeAllViews();
            return;
        }
        this.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so each handler reports its own item's position.
            final int position = i;
            // convertView is always null, so the adapter builds a fresh view for every item on
            // every refresh.
            View child = adapter.getView(i, null, this);
            // Setting this handler replaces any click listener the adapter put on the view.
            if (!disableItemClick) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tagCloudAdapterHolder != null) {
                            tagCloudAdapterHolder.onTagClick(position);
                        }
                    }
                });
            }
            this.addView(child);
        }
    }
}
