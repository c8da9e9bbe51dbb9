/*
 * Shows a popup whose body is one image taken from the first content entry of a PopUpInfo, with an
 * optional bottom button taken from its first button entry. setData, and setTrackParams if
 * tracking needs them, must be called before initView, which reads info and popupType once while
 * building the view. initView wires clicks that navigate and dismiss, tracks a show event and asks
 * the server to mark the popup read. The outcome of that request is reported through reportResult.
 */
package com.valdanor.station.send.dialog;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.send.entity.PopUpInfo;
import com.valdanor.station.send.report.SendReporter;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 发送通知中间内容是图片的类型。
 *
 */
public class SendPicDialog extends StationBaseDialog {

    /**
     * Popup type from setData, sent with tracking and read marking; it stays 0 if setData was
     * never called.
     */
    int popupType;

    PopUpInfo info;

    private Map<String, String> trackParams;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        PatchResult patchResult = EfixPatchProxy.proxyInstanceWithTwoArgs(inflater, container, this, 2586);
        if (patchResult.intercepted) {
            return (View) patchResult.result;
        }
        View root = inflater.inflate(R.layout.layout_home_simple_pic_dialog, container);

        TextView btn = root.findViewById(R.id.tv_bottom_btn);
        ImageView closeIv = root.findViewById(R.id.iv_close);

        if (null != closeIv) {
            closeIv.setOnClickListener(this::onCloseClick);
        }

        PopUpInfo info = this.info;

        PopUpInfo.PopUpButton btnInfo = null;
        // Only the first button is used. Without one, the button keeps its layout visibility and
        // gets no click handler; with one, empty text hides it.
        if (info != null && info.buttonList != null && NullSafeOps.safeListSize(this.info.buttonList) != 0) {
            btnInfo = NullSafeOps.safeListGet(this.info.buttonList, 0);
        }
        if (btnInfo != null) {
            PopUpInfo.PopUpButton btnInfoFin = btnInfo;
            btn.setOnClickListener(view -> onButtonClick(btn, btnInfoFin, view));
            if (!TextUtils.isEmpty(btnInfo.buttonText)) {
                NullSafeOps.safeSetText(btn, btnInfo.buttonText);
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }

        ImageView tv = root.findViewById(R.id.iv_pic);
        PopUpInfo.PopUpContent contentInfo = null;
        // Only the first content entry is used: its image is loaded into iv_pic, and a tap opens
        // its link, tracks a click and dismisses.
        if (this.info != null && this.info.contentList != null && NullSafeOps.safeListSize(this.info.contentList) != 0) {
            contentInfo = NullSafeOps.safeListGet(this.info.contentList, 0);
        }
        if (contentInfo != null) {
            GlideUtils.with(getContext()).load(contentInfo.imgUrl).into(tv);
            PopUpInfo.PopUpContent finalContentInfo = contentInfo;
            tv.setOnClickListener(view -> onImageClick(tv, finalContentInfo, view));
        }

        // A non-click track event is sent each time the view is built.
        trackShow(false);

        SendRequestUtils.markAlertRead(String.valueOf(popupType), this::reportResult);
        return root;
    }

    /**
     * Repeated taps inside the throttle window are ignored.
     */
    private void onCloseClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismiss();
    }

    public void setData(PopUpInfo info, int popupType) {
        this.info = info;
        this.popupType = popupType;
    }

    /**
     * Unlike an image tap, the button opens its link and dismisses without sending a click
     * tracking event.
     */
    private void onButtonClick(TextView tv, PopUpInfo.PopUpButton btnInfo, View view) {
        RouteNavigator.getInstance().navigateByUrl(tv.getContext(),btnInfo.buttonLink);
        dismiss();
    }

    public void setTrackParams(Map<String, String> trackParams) {
        this.trackParams = trackParams;
    }

    private void onImageClick(ImageView tv, PopUpInfo.PopUpContent contentInfo, View view) {
        RouteNavigator.getInstance().navigateByUrl(tv.getContext(),contentInfo.link);
        trackShow(true);
        dismiss();
    }

    /**
     * Skips showing when the context is a FragmentActivity whose fragment state is already saved.
     * Any exception from showing is caught and printed rather than thrown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            if (getContext() instanceof FragmentActivity
                    && ((FragmentActivity) getContext()).getSupportFragmentManager().isStateSaved()){
                return;
            }
            PLog.i("SimplePicDialog","show");
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the shared event id with the popup type under "type"; click is false for a show and
     * true for an image tap.
     */
    private void trackShow(boolean click) {
        HashMap<String, String> extraMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(extraMap, "type", String.valueOf(popupType));

        EventTracker.track("7789340", trackParams, extraMap, click);
    }

    /**
     * Receives whether marking the popup read succeeded and reports it with the type as text and
     * this dialog's report name.
     */
    private void reportResult(Boolean result) {
        if (EfixPatchProxy.proxyInstanceWithArg(result, this, 2594).intercepted) {
            return;
        }
        SendReporter.reportAlertRead(String.valueOf(popupType), "send_pic_popup", UnboxGuard.booleanValue(result));
    }
}
