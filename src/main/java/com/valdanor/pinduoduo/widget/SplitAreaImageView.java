/*
 * Divides an image view's width into equal vertical columns and reports which column a click
 * landed in. The x of each touch event is saved before the default touch handling runs, and the
 * internal click listener later maps that x to a column index for the registered callback.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SplitAreaImageView extends AppCompatImageView {

    public interface OnSplitAreaClickListener {
        void onSplitAreaClick(View view, int splitIdx);
    }

    private int splitCount = 1;
    private OnSplitAreaClickListener splitClickListener;
    private int touchX;

    public SplitAreaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitAreaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSplitCount(int count) {
        // Values below 1 become 1, so the column width division in the click handler never divides
        // by zero.
        this.splitCount = (count >= 1) ? count : 1;
    }

    public void setOnClickSplitAreaListener(OnSplitAreaClickListener listener) {
        this.splitClickListener = listener;

        // Passing null leaves the internal click listener installed; a click then finds no
        // callback and does nothing.
        if (listener != null) {
            this.setOnClickListener(clickListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Saved before super, whose default handling triggers the click, so the click handler
        // reads the x of the latest event.
        touchX = (int) event.getX();

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            int width = SplitAreaImageView.this.getWidth();
            if (width == 0) {
                return;
            }

            // Example: width 300 with 4 splits gives 75 px columns; x=299 gives index 3. If width
            // is smaller than splitCount, splitWidth is kept at 1 px so the next division is safe.
            int splitWidth = Math.max(1, width / splitCount);
            int idx = touchX / splitWidth;
            // Clamps an x outside the view to a valid index: 320 on a 300 px view with 4 columns
            // gives 320 / 75 = 4, clamped to 3, and a negative x gives 0.
            idx = Math.max(0, Math.min(idx, splitCount - 1));
            if (splitClickListener != null) {
                splitClickListener.onSplitAreaClick(SplitAreaImageView.this, idx);
            }
        }
    };
}
