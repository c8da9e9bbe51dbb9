/*
 * A blank view whose height equals the top safe inset from NotchUtils, read once at construction,
 * so placing it at the top of a layout moves the content below the status bar or notch.
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.pinduoduo.util.NotchUtils;

/**
 * 状态栏占位View
 */
public class StatusBarHolderView extends View {

    private int statusBarHeight;

    public StatusBarHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusBarHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStatusBarHeight(context);
    }

    private void loadStatusBarHeight(Context context) {
        statusBarHeight = NotchUtils.getSafeTopInset(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height ignores heightMeasureSpec and layout params; the width follows the usual
        // default sizing.
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                statusBarHeight);
    }
}
