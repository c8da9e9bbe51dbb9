/*
 * Shows a guidance popup built from JSON data and reports its lifecycle. setPopupData parses the
 * JSON and stores the tracking params. createContentView then fills in the store name and
 * description; only when parsing gave data does it wire the background tap to the confirm path and
 * pulse the confirm image. show reports the display through a tracking event and a POST to the
 * popup callback endpoint. The close and confirm taps each send their own tracking event before
 * dismissing, and the confirm tap first navigates to the data's URL.
 */
package com.valdanor.station.home.dialog;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.util.JsonUtil;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.common.HttpCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.home.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.HashMap;
import java.util.Map;

public class ChargeGuidanceDialog extends StationBaseDialog {

    private ChargeGuidanceInfo popupInfo;
    /**
     * Starts empty, but setPopupData replaces it with the caller's map, which every tracking call
     * then receives.
     */
    private Map<String, String> trackParams = new HashMap<>();

    /**
     * 设置接口返回的数据
     */
    public void setPopupData(JsonElement jsonObject,Map<String,String> trackParams) {
        // Must run before the content view is created, because createContentView reads popupInfo
        // when it builds the view; later calls don't update text already shown.
        popupInfo = JsonUtil.fromJson(jsonObject, ChargeGuidanceInfo.class);
        this.trackParams=trackParams;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.layout_home_charge_guidance_dialog, container);
        layout.findViewById(R.id.tv_dismiss).setOnClickListener(this::onDismissClick);
        if (popupInfo != null) {
            ((TextView) layout.findViewById(R.id.tv_station_name)).setText(popupInfo.storeName);
            ((TextView) layout.findViewById(R.id.tv_station_desc)).setText(popupInfo.activityDesc);
            layout.findViewById(R.id.iv_background).setOnClickListener(this::onConfirmClick);
            startScaleAnimation(layout.findViewById(R.id.iv_confirm_btn));
        }
        return layout;
    }

    /**
     * 用户点击了关闭按钮
     *
     * @param v
     */
    private void onDismissClick(View v) {
        Map<String, String> map = new HashMap<>();
        map.put("popup_key", "meissa.arcturus.chargeGuidance");
        EventTracker.track("6830993", trackParams, map, true);
        dismiss();
    }

    /**
     * 用户点击了确认按钮
     *
     * @param v
     */
    private void onConfirmClick(View v) {
        Map<String, String> map = new HashMap<>();
        map.put("popup_key", "meissa.arcturus.chargeGuidance");
        EventTracker.track("6830981", trackParams, map, true);
        // popupInfo was non-null when this handler was attached, since createContentView only
        // registers it inside the popupInfo check.
        RouteNavigator.getInstance().navigateByUrl(getContext(),popupInfo.confirmUrl);
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Skips showing when the host activity's fragment manager is already destroyed; with
            // no activity context the check is bypassed.
            if(getContext() instanceof FragmentActivity && ((FragmentActivity)getContext()).getSupportFragmentManager().isDestroyed()) {
                return;
            }
            super.show(manager, tag);
            // Reached only if super.show didn't throw, so a failed show is never reported; any
            // exception is printed and swallowed.
            reportPopupShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报弹窗展示回调
     */
    private void reportPopupShown() {
        Map<String,String> params = new HashMap<>(1);
        params.put("popup_key", "meissa.arcturus.chargeGuidance");
        EventTracker.track("6830969",trackParams,params,false);
        // The callback only delegates to the base handlers, so the response has no further effect
        // here.
        RequestUtil.postWithParams("/api/orion/ac/station/popup/callback/v2", null, params, new HttpCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int errCode, StationBaseHttpEntity response) {
                super.onSuccess(errCode, response);

            }

            @Override
            public void onFailure(int errCode, String error) {
                super.onFailure(errCode, error);
            }
        });
    }

    private void startScaleAnimation(View view) {
        // Scales from 100% to 120% around the view's center. With a 500 ms duration, infinite
        // repeat and reverse mode, it grows for 500 ms, shrinks for 500 ms and loops every second.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatCount(-1);
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
        view.startAnimation(scaleAnimation);
    }

    private class ChargeGuidanceInfo {
        @SerializedName("store_name")
        public String storeName;
        @SerializedName("activity_desc")
        public String activityDesc;
        @SerializedName("confirm_url")
        public String confirmUrl;
    }

}
