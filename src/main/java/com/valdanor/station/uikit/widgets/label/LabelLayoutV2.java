/*
 * Lays out a horizontal row of action buttons built from BtnEntity data, keeping as many as fit in
 * a given width and moving the rest into a popup opened by a leading "more" button. layoutButtons
 * rebuilds the row from scratch on each call, inflates and styles each TextView, and measures its
 * text to decide whether it fits. Clicks from the row and from the popup both reach the caller's
 * LabelActionCallback with the button type and the bound item, and report the button's track info
 * when an extra map is given. The elder-mode flag switches text size and layouts and is read at
 * layout time.
 */
package com.valdanor.station.uikit.widgets.label;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.amui.popupwindow.AdaptivePopupWindow;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.uikit.util.ViewBgUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LabelLayoutV2 extends LinearLayout {

    /**
     * Horizontal margin, in pixels, put on each side of every fixed button; read from the first
     * LabelLayoutV2 styleable attribute, default 0.
     */
    private final int buttonMargin;

    /**
     * Width of the "more" button, measured once from the first button's paint and reused by later
     * calls; a negative value means it has not been measured yet.
     */
    private int moreButtonWidth = Integer.MIN_VALUE;

    /**
     * Set through setNeedElderMode; only layouts built after that call pick it up.
     */
    private boolean needElderMode;

    public LabelLayoutV2(Context context, AttributeSet attr) {
        super(context, attr);
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.LabelLayoutV2);
        // Index 0 of the LabelLayoutV2 styleable array; recycle must follow to hand the TypedArray
        // back.
        buttonMargin = (int) a.getDimension(0, 0);
        a.recycle();
    }

    /**
     * Builds the row. maxWidth is the pixel budget for fixed buttons and shrinks as each one is
     * placed; t is passed back untouched to every callback; showTrack only controls the impression
     * event sent when the popup content is built.
     */
    public <T> void layoutButtons(List<BasePackageEntity.BtnEntity> buttons, T t, LabelActionCallback<T> callback, Map<String, String> extra, int maxWidth, boolean showTrack) {
        // Clears the previous row first, so an empty or null list leaves the layout empty.
        removeAllViews();
        if (buttons == null || NullSafeOps.safeListSize(buttons) == 0)
            return;

        // moreBtns starts with every entry and loses each button that gets placed, so after the
        // loop it holds the overflow in original order.
        List<BasePackageEntity.BtnEntity> fixedBtns = new ArrayList<>(buttons);
        List<BasePackageEntity.BtnEntity> moreBtns = new ArrayList<>(fixedBtns);
        int btnPaddingSide = ScreenUtil.dip2px(4);
        int minWidth = ScreenUtil.dip2px(72);

        for (int i = 0; i < NullSafeOps.safeListSize(fixedBtns); i++) {
            BasePackageEntity.BtnEntity btn = NullSafeOps.safeListGet(fixedBtns, i);
            if (btn == null) {
                continue;
            }
            TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.station_btn_textview, this, false);
            tv.setMinWidth(minWidth);
            tv.setPadding(ScreenUtil.dip2px(8), 0, ScreenUtil.dip2px(8), 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, needElderMode ? 18F : 14F);
            ViewBgUtil.setRoundedBackgroundWithStroke(tv, ColorParser.parse(btn.bg_color), ColorParser.parse(btn.bg_color), ScreenUtil.dip2px(4), ScreenUtil.dip2px(1), ColorParser.parse(btn.border_color), ColorParser.parse(btn.border_color));
            tv.setTextColor(ColorParser.parse(btn.title_color));
            NullSafeOps.safeSetText(tv, btn.title);
            tv.setTag(btn.type);

            // Estimated width is text width plus horizontal padding, raised to minWidth; the view
            // itself is WRAP_CONTENT, so this number only decides whether the button fits.
            int btnWidth = (int) (tv.getPaint().measureText(btn.title == null ? "" : btn.title) + tv.getPaddingLeft() + tv.getPaddingRight());
            if (btnWidth < minWidth) {
                btnWidth = minWidth;
            }
            if (moreButtonWidth < 0) {
                moreButtonWidth = (int) tv.getPaint().measureText("更多") + btnPaddingSide * 2;
            }
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(32));
            lp.setMargins(buttonMargin, 0, buttonMargin, 0);
            tv.setLayoutParams(lp);
            int totalWidth = btnWidth + buttonMargin * 2;
            // Unless this is the last button, leave room for the "more" button as well
            int requiredWidth = totalWidth;
            if (i < NullSafeOps.safeListSize(fixedBtns) - 1) {
                requiredWidth += moreButtonWidth + buttonMargin * 2;
            }
            // Example with margin 4, moreButtonWidth 40, budget 200 and three 72-wide buttons: the
            // first needs 80+48=128 and fits, leaving 120; the second needs 128 again and breaks,
            // so buttons two and three go to the popup.
            if (requiredWidth > maxWidth) {
                // Stops at the first button that does not fit, so later, narrower buttons are not
                // tried and all remaining ones go to the popup.
                break;
            }
            tv.setOnClickListener((v) -> onButtonClick(callback, t, extra, btn, v));
            addView(tv);
            // Type 24 buttons get the bind hook after being added, both here and in the popup.
            if (btn.type == 24) {
                callback.onButtonBind(t, tv);
            }

            moreBtns.remove(btn);
            // Only the placed button's own width and margins are consumed; the more-button reserve
            // is checked again for each next button.
            maxWidth -= totalWidth;
        }

        if (!moreBtns.isEmpty()) {
            TextView tv = (TextView) LayoutInflater.from(getContext())
                    .inflate(needElderMode ? R.layout.station_more_btn_textview_elder : R.layout.station_more_btn_textview, this, false);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(32));
            lp.setMargins(btnPaddingSide, 0, btnPaddingSide, 0);
            tv.setLayoutParams(lp);
            tv.setTextColor(0xff9c9c9c);
            // The popup is built once here with the overflow list; its item views are created in
            // onViewReady.
            AdaptivePopupWindow adaptivePopupWindow = createMorePopup(moreBtns, t, callback, extra, tv, showTrack);
            tv.setOnClickListener((v) -> showMorePopup(adaptivePopupWindow, v));
            View space = new View(getContext());
            space.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
            // Adding the spacer and then the more button at index 0 puts the more button first and
            // the weight-1 spacer after it, which pushes the fixed buttons to the trailing edge.
            addView(space, 0);
            addView(tv, 0);
        }
    }

    /**
     * The anonymous subclass builds one 64dp-high row per non-null overflow button; the chained
     * setters give a white, rounded, shadowed window aligned to the bottom.
     */
    private <T> AdaptivePopupWindow createMorePopup(List<BasePackageEntity.BtnEntity> btnList, T t, LabelActionCallback<T> callback, Map<String, String> extra, TextView tv, boolean showTrack) {
        AdaptivePopupWindow adaptivePopupWindow = new AdaptivePopupWindow(tv, R.layout.station_more_window_layout) {
            private void onPopupButtonClick(LabelActionCallback<T> callback, T t, Map<String, String> extra, BasePackageEntity.BtnEntity btn, View v) {
                if (!(v.getTag() instanceof Integer)) {
                    return;
                }
                int type = UnboxGuard.unboxInteger((Integer) v.getTag());
                // Same rule as a row click: the callback runs only in a FragmentActivity, tracking
                // runs regardless, and the popup is dismissed afterwards.
                if (LabelLayoutV2.this.getContext() instanceof FragmentActivity) {
                    callback.onButtonClick(type, t);
                }
                if (extra != null && btn.track_info != null) {
                    EventTracker.track(null, extra, btn.track_info, true);
                }
                dismiss();
            }

            @Override
            protected void onViewReady(View rootView) {
                // Impression event for the popup, sent only when the caller asked for it and gave
                // an extra map.
                if (showTrack && extra != null) {
                    EventTracker.track("6839238", extra, null, true);
                }
                Iterator<BasePackageEntity.BtnEntity> iterator = NullSafeOps.safeIterator(btnList);
                while (iterator.hasNext()) {
                    BasePackageEntity.BtnEntity btn = iterator.next();
                    if (btn == null) {
                        continue;
                    }
                    TextView tv = (TextView) LayoutInflater.from(rootView.getContext()).inflate(needElderMode ? R.layout.station_more_btn_textview_elder : R.layout.station_more_btn_textview, (ViewGroup) rootView, false);
                    NullSafeOps.safeSetText(tv, btn.title);
                    tv.setTag(btn.type);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(64));
                    tv.setPadding(ScreenUtil.dip2px(24), 0, ScreenUtil.dip2px(24), 0);
                    tv.setLayoutParams(lp);
                    tv.setOnClickListener((v) -> onPopupButtonClick(callback, t, extra, btn, v));
                    ((ViewGroup) rootView).addView(tv);
                    if (btn.type == 24) {
                        callback.onButtonBind(t, tv);
                    }
                }
            }
        };
        return adaptivePopupWindow.setFillColor(Color.WHITE).setShadowColor(SafeCalls.parseColorSafely("#1F000000"))
                .setCornerRadius(12).setShadowRadius(10).setAlignment(Gravity.BOTTOM)
                .setOffsetX(-10).setOffsetY(-10).setNeedUpdateWindow(false).setDismissable(true);
    }

    /**
     * Opens the prebuilt popup; the clicked view is not used.
     */
    private static void showMorePopup(AdaptivePopupWindow adaptivePopupWindow, View v) {
        adaptivePopupWindow.show();
    }

    private <T> void onButtonClick(LabelActionCallback<T> callback, T t, Map<String, String> extra, BasePackageEntity.BtnEntity btn, View v) {
        // Tags hold the boxed btn.type set at build time; any other tag drops the click.
        if (!(v.getTag() instanceof Integer)) {
            return;
        }
        int type = UnboxGuard.unboxInteger((Integer) v.getTag());
        // The callback only fires when hosted in a FragmentActivity; the tracking below does not
        // depend on that.
        if (getContext() instanceof FragmentActivity) {
            callback.onButtonClick(type, t);
        }
        if (extra != null && btn.track_info != null) {
            EventTracker.track(null, extra, btn.track_info, true);
        }
    }

    /**
     * Call before layoutButtons; it does not restyle views already in the row.
     */
    public void setNeedElderMode(boolean needElderMode) {
        this.needElderMode = needElderMode;
    }
}
