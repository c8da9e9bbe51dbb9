/*
 * Shows a promotional popup with a pulsing confirm button; its store name, activity text and
 * target link are parsed from the popup entity's extra JSON. setData must run before the view is
 * built or the dialog is shown. initView reads the parsed info, and the click and show handlers
 * read the stored entity, page id and base tracking params. Showing the dialog records an exposure
 * event and posts the popup keys to a server callback, and each tap records its own event before
 * dismissing. Every method first asks PatchDispatcher; when that reports handled, the method
 * returns at once, with the dispatcher's result if it returns a value.
 */
package com.valdanor.station.biztools.dialog;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchResult;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.module_biz.R;
import com.valdanor.station.biztools.entity.PopupEntity;
import com.valdanor.station.common.StationHttpCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.StationHttpClient;
import com.valdanor.station.tracking.report.TrackingReporter;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.HashMap;
import java.util.Map;

public class ChargeGuidanceDialog extends StationBaseDialog {

    /**
     * Passed to every PatchDispatcher.dispatch call in this class, and each call also passes its
     * own integer.
     */
    public static com.android.efix.PatchRedirect patchProxy;
    private PopupEntity entity;
    /**
     * Base parameters for every tracking call; setData replaces this empty default with the
     * caller's map.
     */
    private Map<String, String> params = new HashMap<>();
    private ChargeGuidanceDialog.GuidanceInfo info;
    private String pageSn;

    public void setData(PopupEntity entity, Map<String, String> params, String pageSn) {
        if (PatchDispatcher.dispatch(new Object[]{entity, params, pageSn}, this, patchProxy, false, 1304).handled) {
            return;
        }
        this.entity = entity;
        // Dereferences entity without a check, so entity must be non-null. If info comes back
        // null, initView leaves the texts, the background click and the animation unset.
        this.info = JSONFormatUtils.fromJson(entity.extraJson, GuidanceInfo.class);
        this.params = params;
        this.pageSn = pageSn;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{inflater, container}, this, patchProxy, false, 1305);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        View view = inflater.inflate(R.layout.layout_home_charge_guidance_dialog, container);
        TextView tvDismiss = view.findViewById(R.id.tv_dismiss);
        ImageView close = view.findViewById(R.id.close);

        // Close is throttled by FastClickChecker and tracks nothing. The dismiss text always
        // tracks an event and then dismisses.
        close.setOnClickListener(content -> onCloseClick(content));
        tvDismiss.setOnClickListener(content -> onDismissClick(content));

        if (info != null) {
            TextView tvStationName = view.findViewById(R.id.tv_station_name);
            TextView tvStationDesc = view.findViewById(R.id.tv_station_desc);

            SafeCalls.setText(tvStationName, info.storeName);
            SafeCalls.setText(tvStationDesc, info.activityDesc);

            // 点击事件
            View ivBackground = view.findViewById(R.id.iv_background);
            // Wired only when info is non-null, which lets onJumpClick read info.confirmUrl
            // without a check.
            ivBackground.setOnClickListener(content -> onJumpClick(content));

            // 启动按钮的脉动动画
            View ivConfirmBtn = view.findViewById(R.id.iv_confirm_btn);
            startPulseAnimation(ivConfirmBtn);
        }

        return view;
    }

    private void onCloseClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1313).handled) {
            return;
        }
        // Taps that FastClickChecker counts as too quick leave the dialog open.
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    private void onDismissClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1312).handled) {
            return;
        }
        // This local map shadows the field: the field supplies the base parameters and the local
        // map the popup keys.
        HashMap<String, String> params = new HashMap<>();
        SafeCalls.put(params, "popup_key", entity.popupKey);
        SafeCalls.put(params, "bus_popup_key", entity.busPopupKey);
        TrackingReporter.track("6830993", this.params, params, true);
        dismiss();
    }

    private void onJumpClick(View content) {
        if (PatchDispatcher.dispatch(new Object[]{content}, this, patchProxy, false, 1311).handled) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        SafeCalls.put(params, "popup_key", entity.popupKey);
        SafeCalls.put(params, "bus_popup_key", entity.busPopupKey);
        TrackingReporter.track("6830981", this.params, params, true);

        RouteNavigator.getInstance().navigateByUrl(getContext(), info.confirmUrl);
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (PatchDispatcher.dispatch(new Object[]{manager, tag}, this, patchProxy, false, 1306).handled) {
            return;
        }
        try {
            // Returns without showing or reporting when this check on the host activity is true.
            // An exception from showing is caught and printed, and then nothing is reported.
            if (getContext() instanceof FragmentActivity && ((FragmentActivity) getContext()).O_().e()) {
                return;
            }
            super.show(manager, tag);
            // Reached only after super.show returns normally, so each successful show call reports
            // exposure once.
            reportShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class GuidanceInfo {
        @SerializedName("store_name")
        public String storeName;

        @SerializedName("activity_desc")
        public String activityDesc;

        @SerializedName("confirm_url")
        public String confirmUrl;

    }

    private void reportShow() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchProxy, false, 1308).handled) {
            return;
        }
        // Besides the two popup keys, this map carries the page id. The same map is both tracked
        // and sent with the popup callback request.
        Map<String, String> customParam = new HashMap<>(1);
        SafeCalls.put(customParam, "popup_key", entity.popupKey);
        SafeCalls.put(customParam, "bus_popup_key", entity.busPopupKey);
        SafeCalls.put(customParam, "page_sn", pageSn);
        TrackingReporter.track("6830969", params, customParam, false);
        // Each override defers to the base callback after the dispatcher check; the response is
        // not otherwise used here.
        StationHttpClient.request("/api/orion/ac/station/popup/callback/v2", null, customParam, new StationHttpCallback<StationBaseHttpEntity>() {
            public com.android.efix.PatchRedirect patchProxy;

            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                if (PatchDispatcher.dispatch(new Object[]{new Integer(statusCode), response}, this, patchProxy, false, 1280).handled) {
                    return;
                }
                super.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (PatchDispatcher.dispatch(new Object[]{new Integer(errorCode), errorMsg}, this, patchProxy, false, 1282).handled) {
                    return;
                }
                super.onFailure(errorCode, errorMsg);
            }
        });
    }

    private void startPulseAnimation(View view) {
        if (PatchDispatcher.dispatch(new Object[]{view}, this, patchProxy, false, 1310).handled) {
            return;
        }
        // 创建缩放动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // With reverse repeat, each 500 ms run alternates direction. The button grows for 500 ms
        // and shrinks for 500 ms, a 1 s pulse that repeats without end.
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(scaleAnimation);
    }
}
