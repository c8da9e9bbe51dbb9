/*
 * Card view that shows an invite-activity ad and wires its clicks to routing, tracking and
 * sharing. The constructors inflate the layout and look up child views; bindData then loads
 * images, sets the ad's aspect ratio, sends impression events and installs click listeners that
 * capture the target and a per-bind station parameter map. A successful share only sets
 * shareSucceeded; showShareResult later turns that flag into a single toast and clears it, so
 * bindData must run before any click or share result can occur.
 */
package com.valdanor.station.home.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.ui.widget.RatioRoundedImageView;
import com.valdanor.pinduoduo.util.ResourceUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.TargetResponse;
import com.valdanor.station.biztools.utils.share.ShareHelper;
import com.valdanor.station.report.track.TrackUtil;
import com.valdanor.station.PageRouter;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class HomeInviteActivity extends LinearLayout {
    private RatioRoundedImageView adImage;
    private TextView confirmButton;
    private TextView amountText;
    private ViewGroup clickArea;
    private ImageView rightBgImage;
    private ImageView rightIcon;
    /**
     * Kept from the latest bindData call; click listeners read this field when they fire, so a
     * later rebind changes what an older listener reports.
     */
    Map<String, String> trackParams;
    /**
     * Written only by the share callback and read and reset by showShareResult.
     */
    private boolean shareSucceeded = false;


    /**
     * Both constructors take an AttributeSet, so the view is built with attributes rather than
     * from a Context alone; each inflates the same layout.
     */
    public HomeInviteActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomeInviteActivity(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // With attachToRoot true the inflated children are added to this layout and the returned
        // view is this layout itself, so the lookups below search its own children.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_home_activity_ad, this, true);
        adImage = view.findViewById(R.id.iv_ad);
        confirmButton = view.findViewById(R.id.tv_conform);
        clickArea = view.findViewById(R.id.cl_bottom_area);
        rightBgImage = view.findViewById(R.id.im_right_icon_bg);
        rightIcon = view.findViewById(R.id.iv_bottom_right_icon);
        amountText = view.findViewById(R.id.tv_amount);
    }

    /**
     * needTrack gates only the impression events sent during binding; the click listeners
     * installed here send their events regardless of it. Each call replaces the previous
     * listeners.
     */
    public void bindData(TargetResponse.InviteActivityInfo target, Map<String, String> trackParams, boolean needTrack) {
        this.trackParams = trackParams;
        Map<String, String> stationParams = new HashMap<>();
        // Built fresh on every bind and captured by all listeners below, so each click reports the
        // station code read at bind time.
        SafeCalls.put(stationParams, "p_station_code", AppSession.getInstance().getUserInfo().getStationCode());
        if (rightIcon != null) {
            GlideUtils.with(getContext()).load(ResourceUtil.getString(R.string.station_home_invite_activity_right_btn_tip_icon_url)).into(rightIcon);
        }
        if (rightBgImage != null) {
            // Width below 600 selects the small-phone background: 540 picks it, 1080 picks the
            // standard one.
            int displayWidth = ScreenUtil.getDisplayWidth();
            GlideUtils.with(getContext())
                    .load(ResourceUtil.getString(displayWidth < 600 ? R.string.station_home_invite_activity_right_btn_bg_icon_url_for_little_phone : R.string.station_home_invite_activity_right_btn_bg_icon_url))
                    .into(rightBgImage);
        }
        if (adImage != null) {
            GlideUtils.with(getContext()).load(target.imageUrl).into(adImage);
            // Both dimensions must be positive; otherwise the ratio is not touched and whatever
            // was set before stays.
            if (target.imageWidth > 0 && target.imageHeight > 0) {
                // Height over width: 300 wide and 100 high gives about 0.333 and is used as is;
                // 200 wide and 400 high gives 2.0, which the check below replaces.
                float ratio = 1.0f * target.imageHeight / target.imageWidth;
                // 图片高宽比 > 1.0 的时候，使用固定比例
                if (ratio > 1.0f) {
                    ratio = 0.34188035f;
                }
                adImage.setRatio(ratio);
            }
        }
        // Tapping anywhere on the card opens jumpUrl, except on child views that install their own
        // listener below, which take their own clicks.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.getInstance().open(getContext(), target.jumpUrl);
            }
        });
        if (confirmButton != null) {
            Map<String, String> params = this.trackParams;
            // The same event id is sent with false here at bind time and with true from the click
            // listener below.
            if (params != null && needTrack) {
                TrackUtil.trackEvent("10211773", params, stationParams, false);
            }
            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageRouter.getInstance().open(getContext(), target.confirmUrl);
                    // Reads the field rather than the local copy so a map from a later bindData is
                    // used.
                    if (HomeInviteActivity.this.trackParams != null) {
                        TrackUtil.trackEvent("10211773", HomeInviteActivity.this.trackParams, stationParams, true);
                    }
                }
            });
        }
        if (clickArea != null) {
            Map<String, String> params = this.trackParams;
            if (params != null && needTrack) {
                TrackUtil.trackEvent("10211772", params, stationParams, false);
            }
            clickArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackUtil.trackEvent("10211772", HomeInviteActivity.this.trackParams, stationParams, true);
                    // Any non-empty message is toasted immediately; success is only recorded in
                    // the flag and shown later by showShareResult.
                    ShareHelper.share(new ShareHelper.ShareCallback() {
                        @Override
                        public void onResult(boolean succ, String msg, String wxTransaction) {
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.showToast(getContext(), msg);
                            }
                            if (succ) {
                                shareSucceeded = true;
                            }
                        }
                    }, getContext(), target.shareScene, 0, target.shareTitle, target.shareDesc, target.shareImageUrl);
                }
            });
        }
        if (amountText != null) {
            // totalPayAmount is formatted into the string resource and set through SafeCalls.
            SafeCalls.setText(amountText, ResourceUtil.formatString(R.string.station_home_invite_activity_total_pay_amount, target.totalPayAmount));
        }
    }

    /**
     * Shows the success toast at most once per successful share, then clears the flag, so a second
     * call without a new success shows nothing.
     */
    public void showShareResult() {
        if (shareSucceeded) {
            ToastUtil.showToast(getContext(), ResourceUtil.getResourceString(R.string.station_wx_share_success));
        }
        shareSucceeded = false;
    }

}
