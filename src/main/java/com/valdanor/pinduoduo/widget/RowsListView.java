/*
 * Stacks an adapter's row views vertically, like a non-scrolling list, with an optional gap
 * between rows. setAdapter stores the adapter, registers an AdapterDataObserver and calls
 * refreshViews, and every later onChanged from the adapter calls refreshViews again. refreshViews
 * passes existing children as convert views, appends new views and trims extra children. onMeasure
 * sums row heights, dividers and padding, and onLayout places rows top to bottom with the same
 * spacing; both count only the first min(childCount, adapter count) children as rows.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class RowsListView extends ViewGroup {

    private BaseAdapter adapter;
    private DataSetObserver adapterObserver;

    private int dividerHeight = 0;

    public RowsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    /**
     * Once an adapter is held, later calls do nothing, so this method cannot swap or clear it. The
     * observer is created and registered together with the first adapter.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter == null) {
            this.adapter = adapter;
            if (adapterObserver == null) {
                adapterObserver = new AdapterDataObserver(this);
                this.adapter.registerDataSetObserver(adapterObserver);
            }

            refreshViews();
        }
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    /**
     * Only stored; it takes effect at the next measure and layout pass, which this setter does not
     * request.
     */
    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void refreshViews() {
        // With zero items nothing is bound and every existing child is removed below.
        if (adapter == null) {
            return;
        }

        // Rows below the current child count get their existing child as convertView, and rows
        // past it get a fresh view that is appended. Example: 5 children and 3 items bind rows 0
        // to 2, then the loop below removes children 4 and 3.
        final int N = adapter.getCount();
        int childCount = this.getChildCount();
        for (int i = 0; i < N; i++) {
            if (i < childCount) {
                View convertView = getChildAt(i);
                View rowView = adapter.getView(i, convertView, this);
            } else {
                View rowView = adapter.getView(i, null, this);
                this.addView(rowView);
            }
        }

        while (N < this.getChildCount()) {
            this.removeView(this.getChildAt(this.getChildCount() - 1));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();

        int paddingH = paddingLeft + paddingRight;
        int paddingV = paddingTop + paddingBottom;

        // Example: three rows of 40 px, dividerHeight 8 and padding 10 top and bottom give 40*3 +
        // 8*2 + 20 = 156 before resolveSize; no divider follows the last row.
        int rowCount = Math.min(this.getChildCount(), adapter == null ? 0 : adapter.getCount());
        int heightSize = 0;
        for (int i = 0; i < rowCount; i++) {
            View rowView = this.getChildAt(i);
            ViewGroup.LayoutParams lp = rowView.getLayoutParams();

            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, paddingH, lp.width);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingV, lp.height);
            rowView.measure(childWidthSpec, childHeightSpec);

            heightSize += rowView.getMeasuredHeight();
            if (i < rowCount - 1) {
                heightSize += dividerHeight;
            }
        }
        // Padding is added to the summed row heights before resolving against the parent's
        // spec.
        heightSize += paddingV;
        heightSize = resolveSize(heightSize, heightMeasureSpec);

        this.setMeasuredDimension(widthMeasureSpec, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each row is placed at the left padding with its measured size, and the next row starts
        // below it plus dividerHeight. Rows with GONE visibility are skipped here and add neither
        // height nor a divider.
        int curLeft = this.getPaddingLeft();
        int curTop = this.getPaddingTop();

        int rowCount = Math.min(this.getChildCount(), adapter == null ? 0 : adapter.getCount());
        for (int i = 0; i < rowCount; i++) {
            View rowView = getChildAt(i);
            if (rowView.getVisibility() == View.GONE) {
                continue;
            }

            int rowWidth = rowView.getMeasuredWidth();
            int rowHeight = rowView.getMeasuredHeight();
            rowView.layout(curLeft, curTop, curLeft + rowWidth, curTop + rowHeight);

            curTop += rowHeight;
            if (i < rowCount - 1) {
                curTop += dividerHeight;
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Builds params from XML attributes so children inflated into this view carry the
        // layout_width and layout_height that onMeasure reads from lp.
        return new LayoutParams(getContext(), attrs);
    }

    protected static class AdapterDataObserver extends DataSetObserver {
        private RowsListView owner;

        protected AdapterDataObserver(RowsListView owner) {
            this.owner = owner;
        }

        @Override
        public void onChanged() {
            super.onChanged();

            owner.refreshViews();
        }

    }
}
