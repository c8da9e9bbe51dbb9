/*
 * FrameLayout that forwards each size change to one optional listener, after the framework has
 * handled the change.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class  OnSizeChangedFrameLayout extends FrameLayout {

    private SizeChangedListener sizeChangedListener;

    public OnSizeChangedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnSizeChangedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeChangedListener != null) {
            sizeChangedListener.notifySizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnSizeChangedListener(SizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    public interface SizeChangedListener {
        void notifySizeChanged(int w, int h, int oldw, int oldh);
    }
}
