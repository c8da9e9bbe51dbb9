/*
 * Tag cloud that wraps adapter-built tag views into lines, limits them to maxLine lines and adds a
 * see-more view from the adapter as the last child. refresh rebuilds the children and one TagItem
 * per tag. onMeasure measures each tag, records its bounds and line index in that TagItem, and
 * marks tags past the limit as selected. It also picks seeMoreIndex, the last tag on the final
 * line that leaves room for the see-more view. onLayout places tags and, when an index is set,
 * puts the see-more view right after that tag. Vertical drags over the tags are taken over by this
 * view.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SeeMoreTagLayout extends ViewGroup implements TagCloudRefreshable {
    /**
     * True after refresh appends the see-more view; getChildCountExceptSeeMore relies on that view
     * being the last child.
     */
    protected boolean hasSeeMore;
    /**
     * When this is true and maxLine still equals defaultMaxLine, room is made for the see-more
     * view after the last tag even if every tag fits.
     */
    protected boolean seeMoreVisible;
    protected int defaultMaxLine;
    protected int horizontalSpacing;
    protected int lineCount;
    protected int maxLine;
    /**
     * Index of the tag the see-more view follows, or -1 when none has been chosen.
     */
    protected int seeMoreIndex;
    protected int verticalSpacing;
    protected TagCloudAdapter adapter;
    protected TagCloudDataObserver dataObserver;
    protected View seeMoreView;
    protected TagCloudLayout.OnTagClickListener itemClickListener;

    protected List<TagItem> tagItems = new ArrayList<>();
    /**
     * TagItems on the final allowed line, rebuilt in onMeasure when a tag overflows.
     */
    protected List<TagItem> lastLineItems = new LinkedList<>();

    private float touchDownY;
    private boolean isDragging;

    public SeeMoreTagLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.seeMoreVisible = false;
        this.seeMoreIndex = -1;
        this.isDragging = false;
        initAttributes(context, attributeSet, 0);
    }

    public SeeMoreTagLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.seeMoreVisible = false;
        this.seeMoreIndex = -1;
        this.isDragging = false;
        initAttributes(context, attributeSet, i);
    }


    @Override
    public void refresh() {
        this.hasSeeMore = false;
        this.tagItems.clear();
        // seeMoreIndex is reset here and at the start of each measure. Once measure or layout picks
        // an index, it holds until the next measure or refresh.
        this.seeMoreIndex = -1;
        if (this.adapter == null || this.adapter.getCount() == 0) {
            removeAllViews();
            return;
        }
        removeAllViews();
        for (int i = 0; i < this.adapter.getCount(); i++) {
            final int position = i;
            // No convert view or parent is passed, so every refresh builds new tag views; the
            // click listener reports the position captured for that view.
            View viewForPosition = this.adapter.getView(i, null, null);
            viewForPosition.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    if (SeeMoreTagLayout.this.itemClickListener != null) {
                        SeeMoreTagLayout.this.itemClickListener.onTagClick(position);
                    }
                }
            });
            addView(viewForPosition);
            this.tagItems.add(new TagItem());
        }
        if (getChildCount() > 0) {
            this.seeMoreView = this.adapter.createItemView();
            addView(this.seeMoreView);
            this.hasSeeMore = true;
        }
    }


    /**
     * XML children get plain ViewGroup.LayoutParams with width and height only, which are all that
     * onMeasure reads.
     */
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new LayoutParams(getContext(), attributeSet);
    }


    public BaseAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * The see-more view, when present, is the last child and is left out of the count.
     */
    protected int getChildCountExceptSeeMore() {
        return (!this.hasSeeMore || this.seeMoreView == null) ? getChildCount() : getChildCount() - 1;
    }

    public int getLineCount() {
        return this.lineCount;
    }

    public int getMaxLine() {
        return this.maxLine;
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }



    /**
     * Action codes 0, 1 and 2 are down, up and move. Once a move drifts vertically by at least the
     * touch slop, this returns true and takes the rest of the gesture from the tags, so they
     * receive a cancel instead of a click.
     */
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case 0:
                this.touchDownY = motionEvent.getY();
                this.isDragging = false;
                break;
            case 1:
                this.isDragging = false;
                break;
            case 2:
                this.isDragging = Math.abs(this.touchDownY - motionEvent.getY()) >= ((float) ViewConfiguration.get(getContext()).getScaledTouchSlop());
                break;
        }
        return this.isDragging;
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        // The line count is recounted on each layout as tags wrap; with no tags it stays 0.
        this.lineCount = getChildCountExceptSeeMore() == 0 ? 0 : 1;
        int rowHeight = 0;
        int widthSee = 0;
        int heightSee = 0;
        if (this.hasSeeMore && this.seeMoreView != null) {
            widthSee = this.seeMoreView.getMeasuredWidth();
            heightSee = this.seeMoreView.getMeasuredHeight();
        }
        // When measure chose no index but the see-more view is forced, it goes after the last tag.
        if (this.seeMoreVisible && this.seeMoreIndex < 0 && this.maxLine == this.defaultMaxLine) {
            this.seeMoreIndex = getChildCountExceptSeeMore() - 1;
        }
        int temp = left;
        for (int i = 0; i < getChildCountExceptSeeMore(); i++) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() != GONE) {
                int measuredWidth = childAt.getMeasuredWidth();
                int measuredHeight = childAt.getMeasuredHeight();
                rowHeight = Math.max(measuredHeight, rowHeight);
                // The chosen tag is placed, on a new line if it does not fit, then the see-more
                // view after it, which also wraps if needed. The method then returns, so later
                // tags get no layout call in this pass.
                if (this.seeMoreIndex == i) {
                    if (temp + measuredWidth + right > width) {
                        temp = getPaddingLeft();
                        top += this.verticalSpacing + rowHeight;
                        this.lineCount++;
                    }
                    childAt.layout(temp, top, temp + measuredWidth, top + measuredHeight);
                    int seeMoreLeft = temp + measuredWidth + this.horizontalSpacing;
                    if (seeMoreLeft + widthSee + right > width) {
                        seeMoreLeft = getPaddingLeft();
                        top += this.verticalSpacing + rowHeight;
                        this.lineCount++;
                    }
                    if (this.seeMoreView != null && widthSee > 0 && heightSee > 0) {
                        this.seeMoreView.layout(seeMoreLeft, top, seeMoreLeft + widthSee, top + heightSee);
                        return;
                    }
                    return;
                }
                // A tag that does not fit on the last allowed line is skipped without advancing
                // the position. With 40px left on that line, a 60px tag is skipped and a following
                // 30px tag is still placed.
                if (temp + measuredWidth + right > width) {
                    if (this.lineCount >= this.maxLine) {
                        continue;
                    } else {
                        temp = getPaddingLeft();
                        top += this.verticalSpacing + rowHeight;
                        this.lineCount++;
                        rowHeight = measuredHeight;
                    }
                }
                childAt.layout(temp, top, temp + measuredWidth, top + measuredHeight);
                temp = temp + measuredWidth + this.horizontalSpacing;
            }
        }
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View childAt;

        // resolveSize with 0 gives the spec size for an exact spec and 0 for at-most or
        // unspecified specs, so this view needs an exact width.
        int size = resolveSize(0, widthMeasureSpec);
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int maxHeightOfRow = 0;
        int sizeLine = getChildCountExceptSeeMore() == 0 ? 0 : 1;
        int seeMoreViewWidth = 0;
        int seeMoreViewHeight = 0;
        if (this.hasSeeMore && this.seeMoreView != null) {
            ViewGroup.LayoutParams layoutParams = this.seeMoreView.getLayoutParams();
            // The see-more view is measured first so its width is known when seeMoreIndex is
            // chosen; padding counts as used space.
            this.seeMoreView.measure(getChildMeasureSpec(widthMeasureSpec, left + right, layoutParams.width), getChildMeasureSpec(heightMeasureSpec, top + bottom, layoutParams.height));
            seeMoreViewWidth = this.seeMoreView.getMeasuredWidth();
            seeMoreViewHeight = this.seeMoreView.getMeasuredHeight();
        }
        int posWidth = left;
        int posHeight = top;
        boolean endFlag = false;
        // Each pass starts with no index and no overflow marks; TagItems after the current tag
        // keep their old line indexes until reached.
        this.seeMoreIndex = -1;
        for (TagItem item : this.tagItems) {
            item.setSelected(false);
        }
        for (int index = 0; index < getChildCountExceptSeeMore(); index++) {
            childAt = getChildAt(index);
            // tagItems holds one entry per tag, built in refresh in child order.
            TagItem tagBounds = NullSafeOps.safeListGet(this.tagItems, index);
            ViewGroup.LayoutParams childParams = childAt.getLayoutParams();
            childAt.measure(getChildMeasureSpec(widthMeasureSpec, left + right, childParams.width), getChildMeasureSpec(heightMeasureSpec, top + bottom, childParams.height));
            int heightTag = childAt.getMeasuredHeight();
            int widthTag = childAt.getMeasuredWidth();
            maxHeightOfRow = Math.max(heightTag, maxHeightOfRow);
            // After the first overflow, every remaining tag is only marked selected and gets no
            // new bounds.
            if (endFlag) {
                tagBounds.setSelected(true);
            } else {
                if (posWidth + widthTag + right > size) {
                    if (sizeLine >= this.maxLine) {
                        tagBounds.setSelected(true);
                        this.lastLineItems.clear();
                        int startIndex = -1;
                        // Collects TagItems on the final allowed line and passes over earlier
                        // lines. The scan stops at the tag just marked selected, so stale entries
                        // after it are never read.
                        for (int p = 0; p < NullSafeOps.safeListSize(this.tagItems); p++) {
                            TagItem tagItem = NullSafeOps.safeListGet(this.tagItems, p);
                            if (tagItem.getLineIndex() == this.maxLine - 1) {
                                this.lastLineItems.add(tagItem);
                                if (startIndex == -1) {
                                    startIndex = p;
                                }
                            } else if (tagItem.isSelected() || tagItem.getLineIndex() >= this.maxLine) {
                                break;
                            }
                        }
                        if (NullSafeOps.safeListSize(this.lastLineItems) > 0 && startIndex != -1) {
                            int lastLineWidth = size - right;
                            posWidth = left;
                            // Find the last tag on the final line that still leaves room for the see-more view.
                            for (int j = 0; j < NullSafeOps.safeListSize(this.lastLineItems); j++) {
                                TagItem tagItem2 = NullSafeOps.safeListGet(this.lastLineItems, j);
                                // Example: width 300 and right padding 10 give a limit of 290;
                                // left padding 10, spacing 8, see-more width 60, last-line tags
                                // 100 and 90. The first gives 10+100+8+60 = 178 and the second
                                // 118+90+8+60 = 276; both fit, so seeMoreIndex is the second. If
                                // even the first tag fails, the index stays -1.
                                if (posWidth + tagItem2.getWidth() + this.horizontalSpacing + seeMoreViewWidth > lastLineWidth) {
                                    break;
                                }
                                this.seeMoreIndex = startIndex + j;
                                posWidth += tagItem2.getWidth() + this.horizontalSpacing;
                            }
                        }
                        endFlag = true;
                        continue;
                    } else {
                        // Wrapping moves down by the spacing plus the tallest tag so far and
                        // starts the new row's height from this tag.
                        int nextLine = sizeLine + 1;
                        posWidth = left;
                        posHeight += this.verticalSpacing + maxHeightOfRow;
                        maxHeightOfRow = heightTag;
                        sizeLine = nextLine;
                    }
                }
                tagBounds.setBounds(posWidth, posHeight, posWidth + widthTag, posHeight + heightTag);
                // Line indexes are 0-based, so the final allowed line is maxLine - 1.
                tagBounds.setLineIndex(sizeLine - 1);
                posWidth += widthTag + this.horizontalSpacing;
            }
        }
        int contentHeight;
        // posHeight is the top of the last row. An extra row, as tall as the larger of that row
        // and the see-more view, is added only when the see-more view is forced and does not fit
        // after the last placed tag.
        if (!this.seeMoreVisible || this.maxLine != this.defaultMaxLine || posWidth + seeMoreViewWidth + right <= size) {
            contentHeight = posHeight;
        } else {
            contentHeight = Math.max(maxHeightOfRow, seeMoreViewHeight) + this.verticalSpacing + posHeight;
        }
        // Adds the last row's height and bottom padding: two 40px rows with 10px spacing and no
        // padding give 50 + 40 = 90.
        int totalHeight = contentHeight + maxHeightOfRow + 0 + bottom;
        setMeasuredDimension(size, resolveSize(totalHeight, heightMeasureSpec));
    }

    protected void initAttributes(Context context, AttributeSet attributeSet, int i) {
        TagCloudConfig tagConfig = new TagCloudConfig(context, attributeSet);
        this.verticalSpacing = tagConfig.getLineSpacing();
        this.horizontalSpacing = tagConfig.getTagSpacing();
        this.maxLine = tagConfig.getMaxLines();
        // Keeps the attribute's limit, so a later setMaxLines to another value turns off forced
        // see-more placement.
        this.defaultMaxLine = this.maxLine;
    }


    /**
     * Takes effect only while no adapter is set; once a non-null adapter is stored, later calls
     * are ignored. The observer is created once and registered before the first refresh.
     */
    public void setAdapter(TagCloudAdapter adp) {
        if (this.adapter == null) {
            this.adapter = adp;
            if (this.dataObserver == null) {
                this.dataObserver = new TagCloudDataObserver(this);
            }
            if (this.adapter != null) {
                this.adapter.registerDataSetObserver(this.dataObserver);
            }
            refresh();
        }
    }

    public void setItemClickListener(TagCloudLayout.OnTagClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Like setSeeMoreVisibility, this only stores the value; it applies on the next measure and
     * layout, which nothing here requests.
     */
    public void setMaxLines(int maxLines) {
        this.maxLine = maxLines;
    }

    public void setSeeMoreVisibility(boolean seeMoreVisibility) {
        this.seeMoreVisible = seeMoreVisibility;
    }
}
