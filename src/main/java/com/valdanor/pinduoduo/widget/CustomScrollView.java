/*
 * A ScrollView that reports every scroll position change to an optional listener. It also feeds
 * touch events to an optional GestureDetector set from outside. The detector's return value is
 * ignored, so scrolling and interception behave just as in ScrollView.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
     //滑动距离及坐标
     private OnScrollChangedListener scrollListener;
     //外部设置的手势检测器, 同时接收触摸事件
    private GestureDetector gestureDetector;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			// Called after the superclass has handled the change, with the new and old scroll
			// positions.
			scrollListener.onScrolled(l, t, oldl, oldt);
		}
	}

	/*
	 * 重写onTouchEvent， 把触摸事件同时交给外部设置的GestureDetector
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
		return super.onTouchEvent(ev);
	}


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events routed toward children pass through here while interception is allowed, so the
        // detector also sees gestures that start on a child.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

	/**
	 * 滚动变化回调接口
	 */
    public interface OnScrollChangedListener {
        void onScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
