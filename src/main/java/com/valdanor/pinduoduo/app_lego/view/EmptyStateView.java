/*
 * Builds an error placeholder entirely in code: a FrameLayout with a fixed background colour
 * holding a centred vertical column of icon, hint text and a rounded refresh button. All three
 * constructors run the same initViews, so the child views exist as soon as the view is created.
 * The public setters swap the icon or texts afterwards, and a tap on the button is forwarded to
 * whichever RefreshListener is registered at that moment.
 */
package com.valdanor.pinduoduo.app_lego.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.station.R;

/**
 * 页面异常时的默认展示 View，包含图片、提示文案和一个刷新按钮
 */
public class EmptyStateView extends FrameLayout {
    /**
     * 整个 View 的背景色
     */
    private static final int BACKGROUND_COLOR = SafeCalls.parseColorSafely("#EFEDEE");

    /**
     * 默认提示文案的文字颜色
     */
    private static final int HINT_TEXT_COLOR = SafeCalls.parseColorSafely("#CC000000");

    /**
     * 默认刷新按钮的底色
     */
    private static final int BUTTON_COLOR = SafeCalls.parseColorSafely("#E53B43");

    /**
     * 按钮按下态颜色
     */
    private static final int BUTTON_PRESSED_COLOR = SafeCalls.parseColorSafely("#D2363D");

    // 数据加载失败时的 UI 展示
    private ImageView iconView;

    // 失败提示文案
    private TextView hintView;

    // 刷新按钮
    private TextView refreshButton;

    /**
     * Read at click time, so it may be set, replaced or cleared with null at any point after
     * construction.
     */
    private RefreshListener refreshListener;

    public EmptyStateView(Context context) {
        super(context);
        initViews(context);
    }

    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public EmptyStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The column is WRAP_CONTENT with centre gravity inside this FrameLayout, so it stays centred
     * whatever size the parent gives the placeholder; spacing is given in dp through
     * DisplayUtil.dpToPx.
     */
    private void initViews(Context context) {
        this.setBackgroundColor(BACKGROUND_COLOR);

        LinearLayout parentLayout = new LinearLayout(context);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        parentLayout.setGravity(Gravity.CENTER);

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        this.addView(parentLayout, layoutParams);

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.empty_state);
        int iconSize = DisplayUtil.dpToPx(context, 120);
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLayoutParams.gravity = Gravity.CENTER;
        parentLayout.addView(iconView, iconLayoutParams);

        hintView = new TextView(context);
        // Default hint text, replaceable through setHintText.
        NullSafeOps.safeSetText(hintView, "网络不太顺畅");
        hintView.setTextColor(HINT_TEXT_COLOR);
        // TextView.setTextSize(float) takes scaled pixels, so 16 here means 16sp and follows the
        // user's font scale.
        hintView.setTextSize(16);
        hintView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLayoutParams.gravity = Gravity.CENTER;
        hintLayoutParams.topMargin = DisplayUtil.dpToPx(context, 16);
        parentLayout.addView(hintView, hintLayoutParams);

        refreshButton = new TextView(context);
        NullSafeOps.safeSetText(refreshButton, "点击刷新");
        refreshButton.setTextColor(Color.WHITE);
        refreshButton.setTextSize(14);
        refreshButton.setGravity(Gravity.CENTER);
        int paddingHorizontal = DisplayUtil.dpToPx(context, 24);
        int paddingVertical = DisplayUtil.dpToPx(context, 8);
        refreshButton.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        // The background is a state list, so the button switches to the pressed colour while
        // touched.
        refreshButton.setBackground(createButtonBackground(context));
        LinearLayout.LayoutParams buttonLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayoutParams.topMargin = DisplayUtil.dpToPx(context, 12);
        parentLayout.addView(refreshButton, buttonLayoutParams);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener registered the tap does nothing.
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
    }

    /**
     * Builds the button background from two GradientDrawables that share a 4dp corner radius and
     * differ only in colour.
     */
    private StateListDrawable createButtonBackground(Context context) {
        int cornerRadiusPx = DisplayUtil.dpToPx(context, 4);

        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(BUTTON_COLOR);
        normalDrawable.setCornerRadius(cornerRadiusPx);

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(BUTTON_PRESSED_COLOR);
        pressedDrawable.setCornerRadius(cornerRadiusPx);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // Order matters: StateListDrawable uses the first state set that matches, and the empty
        // set added next matches every state, so adding it first would hide the pressed look.
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[] {}, normalDrawable);
        return stateListDrawable;
    }

    /**
     * 设置加载失败时的提示文案
     * @param hintText 提示文案
     */
    public void setHintText(String hintText) {
        // hintView is assigned in initViews, which every constructor runs, so this check passes
        // once construction is done.
        if (hintView != null) {
            NullSafeOps.safeSetText(hintView, hintText);
        }
    }

    /**
     * 设置 icon 图片
     * @param resId 图片资源 id
     */
    public void setIconResource(int resId) {
        // Replaces the default empty_state drawable set in initViews.
        if (iconView != null) {
            iconView.setImageResource(resId);
        }
    }

    /**
     * 设置刷新按钮点击的回调事件
     * @param refreshListener 点击回调
     */
    public void setOnRefreshClickListener(RefreshListener refreshListener) {
        // Replaces any earlier listener; passing null makes later taps do nothing.
        this.refreshListener = refreshListener;
    }

    /**
     * 设置刷新按钮的文案
     * @param buttonText 按钮文案
     */
    public void setRefreshButtonText(String buttonText) {
        // Replaces the default button label set in initViews.
        if (refreshButton != null) {
            NullSafeOps.safeSetText(refreshButton, buttonText);
        }
    }

    /**
     * Callback for the refresh button; onRefresh runs inside the click handler, on the UI thread.
     */
    public interface RefreshListener {
        /**
         * 刷新事件的回调
         */
        void onRefresh();
    }
}
