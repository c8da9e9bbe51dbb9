package com.valdanor.pinduoduo.app_toast.utils;

/**
 * Gives the margins, in pixels, that a toast's view keeps inside its window.
 */
public interface ToastMarginSource {
    int getTopMargin();

    int getBottomMargin();

    int getLeftMargin();

    int getRightMargin();
}
