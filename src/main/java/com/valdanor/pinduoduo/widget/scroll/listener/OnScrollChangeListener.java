package com.valdanor.pinduoduo.widget.scroll.listener;

/**
 * Told of a scrolling view's scroll position, as View.onScrollChanged gives it.
 */
public interface OnScrollChangeListener {
    void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
