/*
 * Shows a dialog with two remote images loaded through GlideUtils: the guide image, which sets the
 * title text once it arrives, and a clickable action image, whose arrival sends an event report.
 * If either load fails, the dialog closes. Tapping the action image notifies the listener, sends a
 * second report and closes the dialog. The listener also hears when the dialog is created and
 * after it is dismissed. The listener, event name and report parameters are read only when those
 * callbacks run, so the setters must be called before the dialog is shown.
 */
package com.valdanor.station.biztools.commodity.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.HashMap;
import java.util.Map;

public class ExciteDialog extends StationBaseDialog {
    private TextView titleText;
    private ImageView closeView;
    private ImageView actionImage;
    private ImageView guideImage;
    private ExciteListener listener;
    /**
     * Sent with both the load report and the click report. The setter keeps the caller's map
     * itself, so any later change the caller makes shows up in reports.
     */
    private Map<String, String> trackParams;
    /**
     * Starts empty, and an empty or null name turns off both reports.
     */
    private String eventName;


    // 第一张引导图
    private String firstGuideUrl = "https://cdn.example/guide/first.png";
    // 第二张图，可点击
    private String secondGuideUrl = "https://cdn.example/guide/second.png";

    public ExciteDialog() {
        trackParams = new HashMap<>();
        eventName = "";
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_excite, container, false);

        titleText = view.findViewById(R.id.tv_title);
        closeView = view.findViewById(R.id.iv_close);
        actionImage = view.findViewById(R.id.iv_action);
        guideImage = view.findViewById(R.id.iv_guide_image);
        // The close icon only dismisses. It neither reports nor calls onActionClick, although
        // onDismissed still fires through onDismiss.
        closeView.setOnClickListener(v -> dismissAllowingStateLoss());
        // The title text is set only after the guide image has loaded, so the title stays as the
        // layout left it until then.
        GlideUtils.with(getContext()).load(firstGuideUrl)
                .listener(new GlideUtils.Listener() {
                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // 第一张图加载完成，展示文本
                        NullSafeOps.safeSetText(titleText, "5");
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        // A failed load closes the whole dialog. Dismissing can throw if the
                        // dialog is no longer attached, so the exception is logged rather than
                        // allowed to escape the image callback.
                        try {
                            dismissAllowingStateLoss();
                        } catch (Exception ex) {
                            PLog.e("ExciteDialog", Log.getStackTraceString(ex));
                        }
                        return false;
                    }
                })
                .into(guideImage);

        // Loads independently of the guide image, so the two callbacks can run in either order.
        GlideUtils.with(getContext()).load(secondGuideUrl)
                .listener(new GlideUtils.Listener() {
                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // 第二张图加载完成后上报
                        if (!TextUtils.isEmpty(eventName)) {
                            // Reports that the action image was displayed. It passes false as the
                            // last argument, while the click report passes true. That flag is the
                            // only difference between the two calls.
                            EventTracker.track(eventName, trackParams, new HashMap<>(), false);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        try {
                            dismissAllowingStateLoss();
                        } catch (Exception ex) {
                            PLog.e("ExciteDialog", Log.getStackTraceString(ex));
                        }
                        return false;
                    }
                }).into(actionImage);
        actionImage.setOnClickListener(v -> {
            // Both onActionClick and the click report depend on a listener being set. With no
            // listener, a tap only dismisses.
            if (listener != null) {
                listener.onActionClick();
                if (!TextUtils.isEmpty(eventName)) {
                    // 点击上报
                    EventTracker.track(eventName, trackParams, new HashMap<>(), true);
                }
            }
            // Runs whether or not a listener exists, so every tap on the action image closes the
            // dialog.
            dismissAllowingStateLoss();
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs when the framework builds the dialog, before the view exists, so a listener set
        // after show() never receives onShow.
        if (listener != null) {
            listener.onShow();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base dismissal runs first, and the listener is told afterwards.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public void setListener(ExciteListener listener) {
        this.listener = listener;
    }

    public interface ExciteListener {
        void onShow(); //弹窗显示
        void onActionClick();  //点击操作图
        void onDismissed(); //弹窗消失
    }

    public void setTrackParams(Map<String, String> trackParams) {
        this.trackParams = trackParams;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
