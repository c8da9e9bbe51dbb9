/*
 * Lays out a row of tag buttons built from PackageDetailCardModel entries, fitting as many as the
 * given width allows and collecting the rest behind a "更多" button that opens a popup list.
 * setLabels rebuilds all children on each call, measuring each button's text plus padding and
 * margins against the remaining width. The inline buttons and the popup rows both pass clicks to
 * the same listener, and they report the model's tracking info through EventTracker only when the
 * listener returns true. The width of the "更多" text is measured once and kept in a field for later
 * calls.
 */
package com.valdanor.station.rural.foundation.label.PageButton;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.amui.popupwindow.AdaptivePopupWindow;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardModel;
import com.valdanor.station.rural.foundation.label.TagClickListener;
import com.valdanor.station.uikit.util.ViewBgUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分组按钮
 */
public class RuralPageButtonLayout extends LinearLayout {
    /**
     * 间隔距离
     */
    private int spacing;
    /**
     * "更多" 按钮宽度
     */
    private int moreLabelWidth = Integer.MIN_VALUE;

    /**
     * Reads the first attribute of the LabelLayoutV2 styleable as the spacing dimension, with 0
     * when it is absent, and recycles the TypedArray right after reading it.
     */
    public RuralPageButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LabelLayoutV2);
        spacing = (int) ta.getDimension(0, 0);
        ta.recycle();
    }

    /**
     * 显示更多弹窗
     */
    private void showMorePopup(TextView v, List<PackageDetailCardModel> moreLabel, Context context, TagClickListener clickListener, Object userData, View itemView) {
        // Returns without opening a popup when ClickThrottle reports the click as throttled.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        AdaptivePopupWindow adaptivePopupWindow = new AdaptivePopupWindow(v, R.layout.station_more_window_layout) {

            @Override
            protected void onViewReady(View root) {
                // Null entries are skipped, and each remaining model becomes one full-width row,
                // 64dp high, tagged with its type.
                Iterator iterator = NullSafeOps.safeListIterator(moreLabel);
                while (iterator.hasNext()) {
                    PackageDetailCardModel pl = (PackageDetailCardModel) iterator.next();
                    if (pl == null) {
                        continue;
                    }
                    TextView more = (TextView) LayoutInflater.from(root.getContext()).inflate(R.layout.station_more_btn_textview, (ViewGroup) root, false);
                    NullSafeOps.safeSetText(more, pl.desc);
                    more.setTag(pl.type);
                    more.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(64)));
                    more.setPadding(ScreenUtil.dip2px(24), 0, ScreenUtil.dip2px(24), 0);
                    more.setOnClickListener((View v) -> handleMoreItemClick(context, clickListener, userData, pl, v));
                    ((ViewGroup) root).addView(more);
                }
            }

            // This handler closes the popup after any click whose tag is a String, whether or not
            // the listener accepts it; a non-String tag returns first and leaves the popup open.
            private void handleMoreItemClick(Context context, TagClickListener clickListener, Object userData, PackageDetailCardModel pl, View v) {
                if (!(v.getTag() instanceof String)) {
                    return;
                }
                String texts = (String) v.getTag();
                // Tracking is sent only when the host is a FragmentActivity and the listener
                // returns true.
                if (context instanceof FragmentActivity && clickListener.onTagClick(texts, userData)) {
                    if (pl.trackInfo != null && context instanceof BaseStationActivity) {
                        EventTracker.track(null, ((BaseStationActivity) context).getPageParams(), pl.trackInfo, true);
                    }
                }
                dismissWindow();
            }
        };
        adaptivePopupWindow
                .setFillColor(-1)
                .setShadowColor(SafeCalls.parseColorSafely("#1F000000"))
                .setCornerRadius(12)
                .setShadowRadius(10)
                .setAlignment(Gravity.BOTTOM)
                .setOffsetX(-10)
                .setOffsetY(-10)
                .setNeedUpdateWindow(false)
                .setDismissable(true)
                .show();
    }

    /**
     * Rebuilds the row from scratch. spaceLimit is the available width in pixels and shrinks as
     * buttons are placed; the first label that does not fit, and every label after it, goes behind
     * the "更多" button.
     */
    public <T> void setLabels(List<PackageDetailCardModel> labels, T userData, TagClickListener<T> clickListener, int spaceLimit) {
        this.removeAllViews();
        if (labels == null || NullSafeOps.safeListSize(labels) == 0) {
            return;
        }
        // moreLabels starts as a copy of every label, and entries are removed as they are placed
        // or found to be null, so whatever remains after the loop is the overflow.
        List<PackageDetailCardModel> displayLabel = new ArrayList<>(labels);
        List<PackageDetailCardModel> moreLabels = new ArrayList<>(displayLabel);

        Context context = getContext();
        for (int i = 0; i < NullSafeOps.safeListSize(displayLabel); i++) {
            PackageDetailCardModel pl = NullSafeOps.safeListGet(displayLabel, i);
            if (pl == null) {
                // remove(null) drops one null entry, so nulls never reach the popup list.
                moreLabels.remove(pl);
                continue;
            }
            TextView btn = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.rural_btn_textview, this, false);

            ViewBgUtil.setRoundedBackgroundWithStroke(btn, ColorParser.parse(pl.backgroundColor),
                    ColorParser.parse(pl.backgroundColor), ScreenUtil.dip2px(4), ScreenUtil.dip2px(0.5F), ColorParser.parse(pl.borderColor), ColorParser.parse(pl.borderColor));
            btn.setTextColor(ColorParser.parse(pl.textColor));
            NullSafeOps.safeSetText(btn, pl.desc);
            btn.setTag(pl.type);
            int width = (int) (btn.getPaint().measureText(pl.desc == null ? "" : pl.desc) + btn.getPaddingLeft() + btn.getPaddingRight());
            // Measured once, from the first button's paint; the cached width is the text alone,
            // without padding.
            if (moreLabelWidth < 0) {
                moreLabelWidth = (int) btn.getPaint().measureText("更多");
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ScreenUtil.dip2px(36));
            params.setMargins(spacing, 0, spacing, 0);
            btn.setLayoutParams(params);

            // 即使我们已经处理了此按钮的边距，但它们被包含在计算中
            int totalWidth = width + spacing * 2;
            int requiredWidth = totalWidth;

            // 如果不是最后一个元素，则需要包括“更多”按钮
            if (i < NullSafeOps.safeListSize(displayLabel) - 1) {
                // For example, with spacing 4, moreLabelWidth 30, spaceLimit 300 and three labels
                // 100px wide: the first two each need 108 + 38 = 146 and fit, leaving 192 and then
                // 84; the last needs only 108, which exceeds 84, so the loop breaks and that label
                // goes behind "更多".
                requiredWidth += moreLabelWidth + spacing * 2;
            }

            // 如果仍然超过最大范围，则不要再添加元素
            if (requiredWidth > spaceLimit) {
                // Breaking here leaves this label and all later ones in moreLabels, so the
                // overflow is always a contiguous tail of the list.
                break;
            }

            // 添加点击事件以触发该标签的回调
            btn.setOnClickListener((View v) -> handleItemClick(context, clickListener, userData, pl, v));

            // Inserting at index 0 puts each new button before the earlier ones, so the children
            // end up in reverse label order.
            this.addView(btn, 0);

            // 更新现有标签和剩余标签，以显示在“更多”按钮中
            moreLabels.remove(pl);
            // Only the button's own width and margins are deducted; the reserved "更多" width is
            // checked again on the next pass rather than subtracted.
            spaceLimit -= totalWidth;
        }

        // 如果需要，请添加“更多”按钮
        if (!moreLabels.isEmpty()) {
            TextView more = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.rural_more_btn_textview, this, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dip2px(44));

            params.setMargins(ScreenUtil.dip2px(4), 0, ScreenUtil.dip2px(4), 0);
            more.setLayoutParams(params);

            // The popup is anchored to this button and lists the labels still left in moreLabels.
            more.setOnClickListener((View v) -> showMorePopup(more, moreLabels, context, clickListener, userData, v));

            // A weight-1 spacer fills the free width. Because the spacer and the "更多" button are
            // both inserted at index 0, the final order is 更多, spacer, then the placed buttons.
            View line = new View(getContext());
            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ScreenUtil.dip2px(36),
                    1));
            this.addView(line, 0);
            this.addView(more, 0);
        }
    }

    /**
     * Applies the same click rule as the popup rows but dismisses nothing: the tag must be a
     * String and the host a FragmentActivity, and tracking is sent only when the listener returns
     * true and the host is a BaseStationActivity with trackInfo present.
     */
    private static void handleItemClick(Context context, TagClickListener clickListener, Object userData, PackageDetailCardModel pl, View v) {
        if (!(v.getTag() instanceof String)) {
            return;
        }
        String texts = (String) v.getTag();
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        if (clickListener.onTagClick(texts, userData)) {
            if (pl.trackInfo != null && context instanceof BaseStationActivity) {
                EventTracker.track(null, ((BaseStationActivity) context).getPageParams(), pl.trackInfo, true);
            }
        }
    }
}
