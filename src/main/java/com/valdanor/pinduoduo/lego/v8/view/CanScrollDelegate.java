package com.valdanor.pinduoduo.lego.v8.view;

/**
 * Lets a text view take its scroll answers from outside its own content.
 */
public interface CanScrollDelegate {

    /**
     * Whether can scroll
     * @param canScroll the axis to check: 0 for horizontal, 1 for vertical.
     * @param direction Negative to check scrolling toward the start, positive to check scrolling toward the end.
     */
    boolean canScroll(int canScroll, int direction);
}
