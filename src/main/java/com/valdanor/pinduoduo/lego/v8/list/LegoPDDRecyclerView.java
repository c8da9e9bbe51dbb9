/*
 * A RecyclerView base that records the latest scroll delta on each axis and calls recycle() on any
 * ViewHolder implementing Recyclable when the list recycles it. The recorded deltas are cleared
 * when the view leaves the window.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LegoPDDRecyclerView extends RecyclerView {
    //偏移量
    private int offsetX;
    private int offsetY;


    public LegoPDDRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LegoPDDRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRecyclerListener(context);
        addScrollListener();
    }


    private void addScrollListener() {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Stores only the latest onScrolled delta, not a running total: scrolls of 10 px
                // and then 15 px leave offsetX at 15.
                offsetX = dx;
                offsetY = dy;
            }
        });
    }

    private void setRecyclerListener(Context context) {
        setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
                // Only holders that implement Recyclable get the callback; the instanceof check
                // also rules out null.
                if (viewHolder != null && viewHolder instanceof Recyclable) {
                    Recyclable tmp = (Recyclable) viewHolder;
                    if (tmp != null) {
                        tmp.recycle();
                    }
                }
            }
        });
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(velocityX, velocityY);
    }

    /**
     * Implemented by ViewHolders that need a callback when this list recycles their view.
     */
    public interface Recyclable {
        void recycle();
    }


    public void setThresholdScale(float scale) {
    }




    public void setSpeedMode(boolean b) {
    }

    public void setChildrenCacheEnabled(boolean enabled) {
    }

    public void setLoadWhenScrollSlow(boolean inScrollLoad) {
    }

    public void setSlowFlingMode(boolean slow) {

    }

    public void setCacheEnabled(boolean enabled){

    }

    /**
     * Both getters return the last onScrolled delta, or 0 before any scroll and after detach.
     */
    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing on detach stops a reattached list from reporting a delta left over from an
        // earlier scroll.
        offsetY=0;
        offsetX=0;

    }
}
