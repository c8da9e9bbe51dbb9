/*
 * Deprecated title bar with a left arrow, a title, a share area and a right text or icon, which
 * forwards taps to an OnTitleBarListener. onClick chooses the listener method by the clicked
 * view's id, and it runs only for views that have this bar set as their click listener.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

/**
 * The only constructor never assigns the child views, so every setter here needs those fields set
 * by a subclass first.
 */
@Deprecated
public class CommonTitleBar extends RelativeLayout implements View.OnClickListener {
    private IconView leftArrowView;
    private LinearLayout shareView;
    private TextView titleView;
    private IconView rightTextView;
    private IconView rightIconView;

    private OnTitleBarListener titleBarListener;

    protected CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTitleView(){
        return this.titleView;
    }

    @Override
    public void onClick(View v) {
        // Taps on other views are ignored, and so is any tap while no listener is set.
        if (v.getId() == R.id.base_common_title_bar_left_arrow && titleBarListener != null) {
            titleBarListener.onLeftClick(v);
        } else if (v.getId() == R.id.base_common_title_bar_right_icon && titleBarListener != null) {
            titleBarListener.onRightClick(v);
        }
    }

    public void setLeftArrowVisibility(boolean visibility) {
        leftArrowView.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Null or empty text leaves the arrow as it is. Otherwise the arrow is shown, even if
     * setLeftArrowVisibility hid it.
     */
    public void setLeftIconText(String iconText) {
        if (TextUtils.isEmpty(iconText)) {
            return;
        }

        leftArrowView.setVisibility(VISIBLE);
        leftArrowView.setText(iconText);
    }

    public void setOnTitleBarListener(OnTitleBarListener titleBarListener) {
        this.titleBarListener = titleBarListener;
    }

    /**
     * Sets only rightTextView's text; its visibility and background stay unchanged.
     */
    public void setRightBackgroundResource(String iconText) {
        rightTextView.setText(iconText);
    }

    /**
     * Switches the right side to icon mode: the text view is hidden and the icon view is shown
     * with iconText.
     */
    public void setRightIconText(String iconText) {
        rightTextView.setVisibility(GONE);
        rightIconView.setVisibility(VISIBLE);
        rightIconView.setText(iconText);
    }

    public void setShareVisibility(boolean visibility) {
        shareView.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        NullSafeOps.safeSetText(titleView, title);
    }

    /**
     * Receives the left arrow and right icon taps that onClick forwards.
     */
    public interface OnTitleBarListener {
        void onLeftClick(View view);

        void onRightClick(View view);
    }
}
