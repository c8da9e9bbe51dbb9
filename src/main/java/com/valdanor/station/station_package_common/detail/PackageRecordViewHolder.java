/*
 * Binds one package operation record into a list row: title, description, formatted time, operate
 * type, an optional outbound mobile line, a list of sub-display rows built at run time, and
 * optional tips and image buttons. The constructor looks up the child views once. render then sets
 * them for each record and wires click listeners that capture that record and package id. Clicks
 * leave through the DetailActionListener (image and mobile), through RouteNavigator for linked
 * sub-display text, and through EventTracker for tracking. The tips button opens an
 * AdaptivePopupWindow that is kept in popupWindow so its close button can dismiss it.
 */
package com.valdanor.station.station_package_common.detail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.amui.popupwindow.AdaptivePopupWindow;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.entity.dialog.DialogInfo;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.util.TextSpanUtils;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import java.util.Iterator;
import java.util.Map;

public class PackageRecordViewHolder extends BaseViewHolder {
    private final String trackTag;
    private final Map<String, String> trackParams;
    private final PacketDetailAdapter.DetailActionListener listener;
    private final View imageButton;
    private final View tipsView;
    private ImageView icon;
    private TextView descText;
    private TextView timeText;
    private TextView titleText;
    private ViewGroup subDisplayContainer;
    /**
     * Holds the most recently created tips popup; the close button inside the popup reads this
     * field, so it is assigned before show is called.
     */
    private AdaptivePopupWindow popupWindow;
    private Context context;
    private ImageView expandArrow;
    private ImageView operaIcon;
    private TextView operateTypeText;
    private TextView mobileText;
    /**
     * Run after a linked sub-display item is clicked and tracked, but only when the context is a
     * BaseStationActivity; may be null.
     */
    private Runnable onFinished;

    public PackageRecordViewHolder(View view, PacketDetailAdapter.DetailActionListener actionListener, String trackTag, Map<String, String> trackParams, Runnable onFinished) {
        super(view);
        this.context = view.getContext();
        this.icon = (ImageView) getCachedView(R.id.iv_record_icon);
        this.descText = (TextView) getCachedView(R.id.tv_record_desc);
        this.timeText = (TextView) getCachedView(R.id.tv_record_time);
        this.titleText = (TextView) getCachedView(R.id.tv_record_title);
        this.subDisplayContainer = (ViewGroup) getCachedView(R.id.ll_sub_display);
        this.expandArrow = (ImageView) getCachedView(R.id.iv_expand_arrow);
        // render calls methods on operaIcon, operateTypeText, mobileText, imageButton and
        // subDisplayContainer without null checks, so the inflated layout must contain these ids.
        this.operaIcon = (ImageView) getView(R.id.iv_opera_icon);
        this.operateTypeText = (TextView) getView(R.id.tv_opera_type);
        this.imageButton = getView(R.id.fl_expand_image);
        this.mobileText = (TextView) getCachedView(R.id.tv_out_mobile);
        this.listener = actionListener;
        this.trackTag = trackTag;
        this.trackParams = trackParams;
        this.onFinished = onFinished;
        this.tipsView = getView(R.id.fl_expand_tips);
    }

    private void showTipsPopup(String tips) {
        // The popup is anchored to the record icon rather than the tips button that was tapped;
        // its tv_tips and iv_close views are wired in onViewReady.
        AdaptivePopupWindow adaptivePopupWindow = new AdaptivePopupWindow(this.icon, R.layout.layout_simple_popupwindow) {
            @Override
            protected void onViewReady(final View view) {
                TextView textView = (TextView) view.findViewById(R.id.tv_tips);
                NullSafeOps.safeSetText(textView, tips);
                int[] iArr = new int[2];
                PackageRecordViewHolder.this.icon.getLocationOnScreen(iArr);
                // Only the x coordinate feeds the width calculation below.
                int safeIntArrayGet = NullSafeOps.safeIntArrayGet(iArr, 0);
                NullSafeOps.safeIntArrayGet(iArr, 1);
                // Space left between the icon and the right screen edge
                int displayWidth = (ScreenUtil.getDisplayWidth() - safeIntArrayGet) - ScreenUtil.dip2px(20.0f);
                // The 209 threshold equals the 194 dp cap plus the 15 dp reserve, so the text
                // never exceeds 194 dp and keeps at least 15 dp inside the available width.
                // Example at density 3, a 1080 px screen and the icon at x = 900: 1080 − 900 − 60
                // = 120 px, which is 40 dp and below 209, so the max width becomes 120 − 45 = 75
                // px.
                if (ScreenUtil.px2dip(displayWidth) < 209) {
                    textView.setMaxWidth(displayWidth - ScreenUtil.dip2px(15.0f));
                } else {
                    textView.setMaxWidth(ScreenUtil.dip2px(194.0f));
                }
                view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PackageRecordViewHolder.this.popupWindow != null) {
                            PackageRecordViewHolder.this.popupWindow.dismiss();
                        }
                    }
                });
            }
        };
        // Stored before show so the close listener above can find it; each call replaces the
        // previous reference.
        this.popupWindow = adaptivePopupWindow;
        // Chained configuration of fill and shadow colours, corner and shadow radius, alignment,
        // arrow size and offsets, and window offsets; the popup is made dismissable before it is
        // shown.
        adaptivePopupWindow.setFillColor(SafeCalls.parseColorSafely("#ad000000")).setShadowColor(SafeCalls.parseColorSafely("#1F000000")).setCornerRadius(8).setShadowRadius(10).setAlignment(80).setArrowOffset(5).setArrowSize(1).setArrowOffsetX(28).setOffsetX(-34).setOffsetY(-8).setNeedUpdateWindow(false).setDismissable(true).show();
    }

    /**
     * Wraps the whole content in one link span from index 0 to its length. A tap navigates to url.
     * Only when the context is a BaseStationActivity does it also track trackInfo with the page
     * params and then run onFinished. The color string is passed to LinkSpan as given.
     */
    private SpannableString createClickableTips(String content, final String url, String color, final Map<String, String> trackInfo) {
        SpannableString spannableString = new SpannableString(content);
        spannableString.setSpan(new TextSpanUtils.LinkSpan(this.context, color, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteNavigator.getInstance().navigateByUrl(PackageRecordViewHolder.this.context, url);
                if (PackageRecordViewHolder.this.context instanceof BaseStationActivity) {
                    EventTracker.track(null, ((BaseStationActivity) PackageRecordViewHolder.this.context).getPageParams(), trackInfo, true);
                    if (PackageRecordViewHolder.this.onFinished != null) {
                        PackageRecordViewHolder.this.onFinished.run();
                    }
                }
            }
        }), 0, NullSafeOps.safeStringLength(content) + 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Opens the popup with the record's tips text; render attaches this only when the tips are
     * non-empty.
     */
    private void onTipsClick(BasePackageEntity.Record record, View view) {
        showTipsPopup(record.getTips());
    }

    /**
     * Calls the base class's bindData through super, so it does not re-enter the override below;
     * the visible content is set in render.
     */
    public void bindRecord(BasePackageEntity.Record record) {
        super.bindData(record);
    }

    @Override
    public void bindData(Object obj) {
        // The cast throws ClassCastException for any object that is not a Record.
        bindRecord((BasePackageEntity.Record) obj);
    }

    /**
     * Every view is set on each call, including hiding ones that don't apply, because the holder
     * is recycled between records. isLast hides the expand arrow; isFirst picks the coloured or grey
     * operate icon; packageId is passed back through onMobileClick.
     */
    public void render(final String packageId, final BasePackageEntity.Record record, boolean isLast, boolean isFirst) {
        // The listener is replaced only when tips exist; when they don't, the old listener stays
        // attached to a view that is gone and cannot be tapped.
        if (TextUtils.isEmpty(record.getTips())) {
            NullSafeOps.safeSetVisibility(this.tipsView, View.GONE);
        } else {
            NullSafeOps.safeSetVisibility(this.tipsView, View.VISIBLE);
            this.tipsView.setOnClickListener(view -> onTipsClick(record, view));
        }
        NullSafeOps.safeSetText(this.titleText, record.getDisplay());
        NullSafeOps.safeSetText(this.descText, record.getDesc());
        // The long timestamp is formatted with a fixed year-first, 24-hour pattern.
        NullSafeOps.safeSetText(this.timeText, DateUtil.longToString(record.getTime(), "yyyy/MM/dd HH:mm:ss"));
        NullSafeOps.safeSetImageVisibility(this.expandArrow, isLast ? View.GONE : View.VISIBLE);
        this.operaIcon.setImageResource(isFirst ? R.drawable.icon_opera : R.drawable.icon_opera_grey);
        boolean showImageButton = true;
        boolean hasOperateType = !TextUtils.isEmpty(record.getOperateType());
        // Hidden first so a recycled row never keeps the previous record's mobile line; the block
        // below is the only place that shows it again.
        this.mobileText.setVisibility(View.GONE);
        this.operateTypeText.setVisibility(hasOperateType ? View.VISIBLE : View.GONE);
        if (hasOperateType) {
            // The operate type follows a fixed label. Nothing is written when it is empty, so old
            // text can remain, but the view is hidden in that case.
            NullSafeOps.safeSetText(this.operateTypeText, "操作方式：" + record.getOperateType());
        }
        // The mobile line needs either an operate type or the AB flag (default true) to be on, and
        // also a non-null showMobileType and non-empty outbound mobile text.
        if ((hasOperateType || AbTest.isTrue("ab_operate_log_5010", true)) && record.showMobileType != null && !TextUtils.isEmpty(record.getOutMobileText())) {
            this.mobileText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(this.mobileText, record.getOutMobileText());
            this.mobileText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ClickThrottle drops rapid repeat taps before they reach the listener, which
                    // receives the package id captured in this render call.
                    if (!ClickThrottle.isThrottled()) {
                        if (PackageRecordViewHolder.this.listener != null) {
                            PackageRecordViewHolder.this.listener.onMobileClick(packageId, record);
                        }
                    }
                }
            });
        }
        // Rows added by the previous render are cleared first, or a recycled holder would pile up
        // sub-display rows.
        this.subDisplayContainer.removeAllViews();
        Iterator it = NullSafeOps.safeListIterator(record.getSubDisplayList());
        while (it.hasNext()) {
            final DialogInfo dialogInfo = (DialogInfo) it.next();
            // Null entries and entries with empty content add no row.
            if (dialogInfo != null && !TextUtils.isEmpty(dialogInfo.content)) {
                LinearLayout linearLayout = new LinearLayout(this.context);
                linearLayout.setGravity(Gravity.BOTTOM);
                linearLayout.setPadding(0, ScreenUtil.dip2px(3.0f), 0, 0);
                TextView textView = new TextView(this.context);
                linearLayout.addView(textView);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                textView.setIncludeFontPadding(false);
                // The parsed colour, or the fixed fallback, is used both for the text and to tint
                // the trailing arrow below.
                int parseColorOrDefault = ColorUtil.parseColorOrDefault(dialogInfo.color, 1711276032);
                textView.setTextColor(parseColorOrDefault);
                // With a url the text becomes a clickable span; LinkMovementMethod is what lets
                // the TextView pass taps to that span.
                if (!TextUtils.isEmpty(dialogInfo.url)) {
                    NullSafeOps.safeSetText(textView, createClickableTips(dialogInfo.content, dialogInfo.url, dialogInfo.color, dialogInfo.trackInfo));
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    NullSafeOps.safeSetText(textView, dialogInfo.content);
                }
                // When shown is set, a 16×16 dp arrow tinted with the row colour is appended after
                // the text and held to the bottom by the row gravity.
                if (dialogInfo.shown) {
                    ImageView imageView = new ImageView(this.context);
                    imageView.setPadding(0, 0, 0, ScreenUtil.dip2px(2.0f));
                    imageView.setImageResource(R.drawable.arrow);
                    imageView.setImageTintList(ColorStateList.valueOf(parseColorOrDefault));
                    linearLayout.addView(imageView, new ViewGroup.LayoutParams(ScreenUtil.dip2px(16.0f), ScreenUtil.dip2px(16.0f)));
                }
                this.subDisplayContainer.addView(linearLayout);
            }
        }
        // The image button appears only when the record has an image id and remedyStatus is
        // exactly 0.
        if (TextUtils.isEmpty(record.imageId) || record.remedyStatus != 0) {
            showImageButton = false;
        }
        if (showImageButton) {
            NullSafeOps.safeSetVisibility(this.imageButton, View.VISIBLE);
            this.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PackageRecordViewHolder.this.listener != null) {
                        PackageRecordViewHolder.this.listener.onImageClick(record.imageId);
                    }
                    // The tracking event fires on every tap, even when listener is null, using the
                    // constructor's trackParams.
                    EventTracker.track("7336918", PackageRecordViewHolder.this.trackParams, null, true);
                }
            });
            // Returning here skips the hide below; both branches set visibility, so a recycled row
            // never keeps a stale state.
            return;
        }
        NullSafeOps.safeSetVisibility(this.imageButton, View.GONE);
    }
}
