/*
 * A RecyclerView that tracks how far its content has been scrolled and tells view holders when
 * they are recycled. Every constructor funnels into the three-argument one, which installs a
 * recycler listener and a scroll listener. The scroll listener sums the dx/dy deltas into
 * offsetX/offsetY, which getters expose and detaching from the window resets to zero. The speed,
 * cache and fling tuning setters accept values but have no effect. The layout, draw and fling
 * overrides only delegate to RecyclerView.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class PDDRecyclerView extends RecyclerView {
    private int offsetX;
    private int offsetY;

    public PDDRecyclerView(Context context) {
        this(context, null);
    }

    public PDDRecyclerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PDDRecyclerView(Context context, AttributeSet attributeSet, int someInt) {
        super(context, attributeSet, someInt);
        setRecyclerListener(context);
        registerScrollListener();
    }

    private void registerScrollListener() {
        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Offsets are running sums of deltas, so scrolling down 30 px then up 10 px leaves
                // offsetY at 20. They count from attach or the last reset, not from any item
                // position.
                offsetX += dx;
                offsetY += dy;
            }
        });
    }

    private void setRecyclerListener(Context context) {
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder viewHolder) {
                if (viewHolder == null) {
                    return;
                }
                // Only holders implementing RecycleCallback are notified; others are recycled
                // silently. RecyclerView keeps a single RecyclerListener, so a later external
                // setRecyclerListener call replaces this forwarding.
                if (viewHolder instanceof RecycleCallback) {
                    RecycleCallback recycleCallback = (RecycleCallback) viewHolder;
                    if (recycleCallback != null) {
                        recycleCallback.onRecycled();
                    }
                }
            }
        });
    }

    public void setLoadWhenScrollSlow(boolean enabled) {
    }

    public void setSpeedMode(boolean enabled) {
    }

    public void setThresholdScale(float scale) {
    }

    public void setCacheEnabled(boolean enabled) {
    }

    public void setChildrenCacheEnabled(boolean enabled) {
    }

    public void setSlowFlingMode(boolean enabled) {
    }

    @Override
    public boolean fling(int scrollX, int scrollY) {
        return super.fling(scrollX, scrollY);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Reset here so a re-attached list starts its offsets from zero again.
        offsetX = 0;
        offsetY = 0;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
    }

    public interface RecycleCallback {
        void onRecycled();
    }
}
