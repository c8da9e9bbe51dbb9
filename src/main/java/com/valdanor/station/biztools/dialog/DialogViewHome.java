/*
 * Shows one home popup, described by a DialogContentEntity, as a full-screen dialog fragment. The
 * popup has a title, optional body text and background image, a confirm button, and an optional
 * cancel button that counts down before it can be tapped. setData must run before the view is
 * built, because initView inflates the layout, binds the stored entity, reports the impression
 * when a popup key is set, and starts a one-second Timer that updates the countdown label on the
 * UI thread. Confirm posts the entity's dispose request, then routes by confirmAction and
 * dismisses. dismiss and onDestroyView both cancel the timer that drives the countdown fields.
 */
package com.valdanor.station.biztools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout.LayoutParams;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.biztools.dialog.report.HomeUnionDialogReport;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.utils.ActionHandler;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.uikit.dialog.DialogUtils;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.widgets.CountDownTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DialogViewHome extends StationBaseDialog {
    protected ImageView closeButton;
    private Context context;
    private TextView confirmButton;
    private CountDownTextView countdownButton;
    private TextView contentView;
    /**
     * Seconds left on the cancel button; set from the entity in bindPopupInfo and lowered only by
     * timer ticks posted to the UI thread. Stays 0 when no entity was bound.
     */
    private int countdownSeconds = 0;
    /**
     * Created lazily in startCountdown, then cancelled and cleared in dismiss or onDestroyView. A
     * cancelled Timer cannot be scheduled again, so clearing the field lets a later startCountdown
     * build a new one.
     */
    private Timer countdownTimer;
    private ImageView imageView;
    /**
     * Private copy of the entity given to setData. While it is null, binding, impression reporting
     * and the dispose request are all skipped.
     */
    private DialogContentEntity popupInfo;
    private String buttonText;
    private TextView titleView;
    private String pageSn;
    /**
     * Caller-supplied tracking parameters passed unchanged to every EventTracker call; pageSn is
     * likewise forwarded to the impression report and the dispose request.
     */
    private Map<String, String> trackParams;

    private void onCloseClick(View view) {
        // A tap that ClickThrottle reports as throttled is ignored, so a fast double tap does not
        // dismiss twice.
        if (!ClickThrottle.isThrottled()) {
            dismiss();
        }
    }

    private void startCountdown() {
        // The window is made transparent and undimmed with centred content, so the background
        // colour that initViews gives the root view is the only backdrop.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.width = -1;
            windowParams.height = -1;
            windowParams.dimAmount = 0f;
            windowParams.gravity = Gravity.CENTER;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(windowParams);
        }
        // Reuses an existing timer instead of starting another timer thread.
        if (this.countdownTimer == null) {
            this.countdownTimer = new Timer();
        }
        // Runs with no initial delay and a one-second period. The task body runs on the Timer's
        // background thread, so every view change is handed to the UI thread first.
        this.countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // countdownSeconds was set to cancelCountdown + 1. Each tick posts to the UI
                // thread, which decrements it before showing it, so the label shows N..1 seconds.
                // For example, with cancelCountdown 3 it shows 3s, 2s, 1s, then the plain text.
                // The timer keeps firing after that and re-applies the idle style each second
                // until dismiss.
                ConsumerUtil.acceptOnUiThread(countdownButton, button -> {
                    // Read and written only on the UI thread, so the check and the label see the
                    // same value.
                    if (countdownSeconds == 1) {
                        showIdleStyle(button);
                    } else {
                        countdownSeconds--;
                        showCountdownStyle(button);
                    }
                });
            }

            // Greyed, non-clickable look with the remaining seconds appended; for example, cancel
            // text "Skip" with 2 seconds left reads "Skip(2s)".
            private void showCountdownStyle(CountDownTextView button) {
                button.setTextColor(0x40000000);
                button.setBackgroundResource(R.drawable.bg_dialog_wait_options_button);
                button.setClickable(false);
                countdownButton.setText(buttonText + "(" + countdownSeconds + "s)");
            }

            // Final look: accent colour, normal background, plain cancel text and clickable again,
            // so the cancel listener can fire.
            private void showIdleStyle(CountDownTextView button) {
                button.setTextColor(0xFFE53B43);
                button.setBackgroundResource(R.drawable.bg_dialog_no_options_button);
                button.setText(buttonText);
                button.setClickable(true);
            }
        }, 0, TimeUnit.SECONDS.toMillis(1));
    }

    private void initViews(View root) {
        this.context = getContext();
        root.setBackgroundColor(0x99000000);
        this.titleView = root.findViewById(R.id.tv_title);
        this.imageView = root.findViewById(R.id.iv_bcg);
        this.contentView = root.findViewById(R.id.tv_content);
        this.countdownButton = root.findViewById(R.id.tv_sub_button);
        this.confirmButton = root.findViewById(R.id.tv_confirm_button);
        this.closeButton = root.findViewById(R.id.iv_close);
        // The close icon shows only when the AB check passes and DialogUtils reports that dialogs
        // are not blocked; otherwise it is removed from the layout.
        if (AbTest.isTrue("ab_station_dialog_close_2250", true) && !DialogUtils.isDialogBlocked()) {
            NullSafeOps.safeSetImageVisibility(this.closeButton, View.VISIBLE);
        } else {
            NullSafeOps.safeSetImageVisibility(this.closeButton, View.GONE);
        }
        this.closeButton.setOnClickListener(view -> onCloseClick(view));
        // Cancel path: tracks the click with the popup keys as extras, then dismisses without any
        // server request. It fires only while the button is clickable, which the countdown turns
        // off until it ends.
        this.countdownButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> extras = new HashMap<>();
                if (DialogViewHome.this.popupInfo != null) {
                    NullSafeOps.safeMapPut(extras, "popup_key", DialogViewHome.this.popupInfo.popupKey);
                    NullSafeOps.safeMapPut(extras, "bus_popup_key", DialogViewHome.this.popupInfo.busPopupKey);
                }
                EventTracker.track("6830993", DialogViewHome.this.trackParams, extras, true);
                DialogViewHome.this.dismiss();
            }
        });
        // Confirm path: tracks with the same extras as cancel under its own event id, then hands
        // off to onConfirmClick.
        this.confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> extras = new HashMap<>();
                if (DialogViewHome.this.popupInfo != null) {
                    NullSafeOps.safeMapPut(extras, "popup_key", DialogViewHome.this.popupInfo.popupKey);
                    NullSafeOps.safeMapPut(extras, "bus_popup_key", DialogViewHome.this.popupInfo.busPopupKey);
                }
                EventTracker.track("6830981", DialogViewHome.this.trackParams, extras, true);
                DialogViewHome.this.onConfirmClick();
            }
        });
        // Binding must come before startCountdown, because it sets countdownSeconds and
        // buttonText, which the first tick reads at once.
        bindPopupInfo(this.popupInfo);
        startCountdown();
    }

    private void sendConfirmRequest() {
        DialogContentEntity info = this.popupInfo;
        if (info != null) {
            String disposeUrl = info.disposeUrl;
            // No request is sent when the entity has no dispose URL. The form carries popup_key,
            // confirm_params and page_sn, and the callbacks only defer to JsonCallback's defaults,
            // so the result does not change the dialog.
            if (!TextUtils.isEmpty(disposeUrl)) {
                Map<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "popup_key", this.popupInfo.popupKey);
                NullSafeOps.safeMapPut(params, "confirm_params", this.popupInfo.confirmParams);
                NullSafeOps.safeMapPut(params, "page_sn", this.pageSn);
                RequestUtil.postForm(disposeUrl, null, params, new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity response) {
                        super.onSuccess(code, response);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        super.onFailure(code, message);
                    }
                });
            }
        }
    }

    private void bindPopupInfo(DialogContentEntity info) {
        if (info != null) {
            String contentText;
            // The background image is loaded with Glide only when a URL exists; otherwise the view
            // is set to GONE so it takes no space.
            if (!TextUtils.isEmpty(info.backgroundImageAppUrl)) {
                NullSafeOps.safeSetImageVisibility(this.imageView, View.VISIBLE);
                GlideUtils.with(this.imageView.getContext()).load(info.backgroundImageAppUrl).into(this.imageView);
            } else {
                NullSafeOps.safeSetImageVisibility(this.imageView, View.GONE);
            }
            this.countdownSeconds = info.cancelCountdown + 1;
            this.buttonText = info.cancelText;
            this.titleView.setVisibility(View.VISIBLE);
            LayoutParams confirmParams = (LayoutParams) this.confirmButton.getLayoutParams();
            LayoutParams titleParams = (LayoutParams) this.titleView.getLayoutParams();
            LayoutParams countdownParams = (LayoutParams) this.countdownButton.getLayoutParams();
            // Rich content wins over plain content when both are present.
            if (!TextUtils.isEmpty(info.contentRich)) {
                contentText = info.contentRich;
            } else {
                contentText = info.content;
            }
            // Single-text layout when either the title or the body is missing: whichever exists is
            // shown unbolded, as HTML, in the title view, and the content view is hidden. For
            // example, the title "Notice" with no body shows "Notice" there; with no title the
            // body goes there instead; with neither, the title view stays visible with its text
            // unchanged.
            if (TextUtils.isEmpty(info.title) || TextUtils.isEmpty(contentText)) {
                this.contentView.setVisibility(View.GONE);
                this.titleView.getPaint().setFakeBoldText(false);
                titleParams.topMargin = ScreenUtil.dip2px(28.0f);
                if (!TextUtils.isEmpty(info.title)) {
                    contentText = info.title;
                }
                if (!TextUtils.isEmpty(contentText)) {
                    NullSafeOps.safeSetText(this.titleView, Html.fromHtml(contentText));
                    // Text that DialogUtils counts as more than one line gets the smaller 22dp gap
                    // above both buttons; a single line gets 28dp.
                    if (DialogUtils.getTextLineCount(contentText, false) > 1) {
                        confirmParams.topMargin = ScreenUtil.dip2px(22.0f);
                        countdownParams.topMargin = ScreenUtil.dip2px(22.0f);
                    } else {
                        confirmParams.topMargin = ScreenUtil.dip2px(28.0f);
                        countdownParams.topMargin = ScreenUtil.dip2px(28.0f);
                    }
                }
            } else {
                // Two-text layout: the title is set as plain text and bolded, and the body is
                // rendered from HTML below it.
                NullSafeOps.safeSetText(this.titleView, info.title);
                this.titleView.getPaint().setFakeBoldText(true);
                NullSafeOps.safeSetText(this.contentView, Html.fromHtml(contentText));
                titleParams.topMargin = ScreenUtil.dip2px(24.0f);
                LayoutParams contentParams = (LayoutParams) this.contentView.getLayoutParams();
                // A multi-line title drops the gap above the body from 4dp to 0.
                if (DialogUtils.getTextLineCount(info.title, false) > 1) {
                    contentParams.topMargin = 0;
                } else {
                    contentParams.topMargin = ScreenUtil.dip2px(4.0f);
                }
                // The body is counted with the second argument true, unlike the other counts. More
                // than one line gives 16dp above the buttons, otherwise 20dp.
                if (DialogUtils.getTextLineCount(contentText, true) > 1) {
                    confirmParams.topMargin = ScreenUtil.dip2px(16.0f);
                    countdownParams.topMargin = ScreenUtil.dip2px(16.0f);
                } else {
                    confirmParams.topMargin = ScreenUtil.dip2px(20.0f);
                    countdownParams.topMargin = ScreenUtil.dip2px(20.0f);
                }
                this.contentView.setLayoutParams(contentParams);
            }
            // The edited LayoutParams are set back so the new margins take effect.
            this.titleView.setLayoutParams(titleParams);
            // Without cancel text, the countdown button is hidden and confirm's left margin widens
            // to 20dp; with cancel text, the button shows its plain text and confirm's left margin
            // is 8dp.
            if (TextUtils.isEmpty(this.buttonText)) {
                this.countdownButton.setVisibility(View.GONE);
                confirmParams.leftMargin = ScreenUtil.dip2px(20.0f);
            } else {
                this.countdownButton.setVisibility(View.VISIBLE);
                this.countdownButton.setText(this.buttonText);
                confirmParams.leftMargin = ScreenUtil.dip2px(8.0f);
            }
            this.confirmButton.setLayoutParams(confirmParams);
            this.countdownButton.setLayoutParams(countdownParams);
            // A null confirm text becomes an empty string.
            NullSafeOps.safeSetText(this.confirmButton, info.confirmText != null ? info.confirmText : "");
            // The impression is reported only for an entity with a non-empty popup key, once per
            // bind.
            if (this.popupInfo != null && !TextUtils.isEmpty(this.popupInfo.popupKey)) {
                reportPopupShow();
            }
        }
    }

    private void reportPopupShow() {
        if (this.popupInfo != null) {
            // params hold only the two keys and go to the popup callback endpoint; extras add
            // page_sn and go to EventTracker. HomeUnionDialogReport gets the entity and the page
            // id separately.
            Map<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "popup_key", this.popupInfo.popupKey);
            NullSafeOps.safeMapPut(params, "bus_popup_key", this.popupInfo.busPopupKey);
            Map<String, String> extras = new HashMap<>();
            NullSafeOps.safeMapPut(extras, "popup_key", this.popupInfo.popupKey);
            NullSafeOps.safeMapPut(extras, "bus_popup_key", this.popupInfo.busPopupKey);
            NullSafeOps.safeMapPut(extras, "page_sn", this.pageSn);
            EventTracker.track("6830969", this.trackParams, extras, false);
            HomeUnionDialogReport.showReport(this.popupInfo, this.pageSn);
            // The callbacks only defer to JsonCallback's defaults, so the outcome is not acted on
            // here.
            RequestUtil.postForm("/api/orion/ac/station/popup/callback/v2", null, params, new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onSuccess(int code, StationBaseHttpEntity response) {
                    super.onSuccess(code, response);
                }

                @Override
                public void onFailure(int code, String message) {
                    super.onFailure(code, message);
                }
            });
        }
    }

    public void onConfirmClick() {
        DialogContentEntity info = this.popupInfo;
        String schemaUrl;
        // schemaUrl is the entity's confirmSchema, or empty when there is no entity.
        if (info == null) {
            schemaUrl = "";
        } else {
            schemaUrl = info.confirmSchema;
        }
        // The dispose request goes out before any navigation and whatever confirmAction is.
        sendConfirmRequest();
        if (this.popupInfo != null) {
            Logger.i("DialogViewHome", "confirm_action: " + this.popupInfo.confirmAction);
            // confirmAction picks the handler for schemaUrl: 10 routes through RouteNavigator, 20
            // passes it to ActionHandler.openInstallSourceSettings, and 30 to
            // ActionHandler.dialNumber. Any other value is only logged, and every branch ends in
            // dismiss.
            if (this.popupInfo.confirmAction == 10) {
                RouteNavigator.getInstance().navigateByUrl(getContext(), schemaUrl);
            } else if (this.popupInfo.confirmAction == 20) {
                ActionHandler.openInstallSourceSettings(schemaUrl, this.context);
            } else if (this.popupInfo.confirmAction == 30) {
                ActionHandler.dialNumber(schemaUrl, this.context);
            } else {
                Logger.e("DialogViewHome", "unknown confirm_action: " + this.popupInfo.confirmAction);
            }
            dismiss();
        } else if (!TextUtils.isEmpty(schemaUrl)) {
            RouteNavigator.getInstance().navigateByUrl(getContext(), schemaUrl);
            dismiss();
        } else {
            dismiss();
        }
    }

    public void setData(DialogContentEntity responseData, Map<String, String> trackParams, String pageSn) {
        Gson gson = new Gson();
        // The Gson round trip builds a new DialogContentEntity, so later changes to the caller's
        // object do not reach this dialog; a null argument leaves popupInfo null.
        this.popupInfo = (DialogContentEntity) gson.fromJson(gson.toJson(responseData), DialogContentEntity.class);
        this.trackParams = trackParams;
        this.pageSn = pageSn;
    }

    @Override
    public void dismiss() {
        // Cancelling the timer stops further ticks from posting label updates after the dialog is
        // dismissed.
        super.dismiss();
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Same timer cleanup as dismiss, for view teardown that does not pass through dismiss.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent) {
        // Its own layout: home's DialogViewHome holds send_dialog_config with other views.
        View view = inflater.inflate(R.layout.biztools_dialog_view_home, parent);
        initViews(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which is why the window is
        // set up here. The background and full-size layout also match startCountdown's later
        // settings.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(1);
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(-1, -1);
            }
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // Queuing a remove of this fragment before the add keeps a repeat show on the same
        // instance from adding it twice. Any exception is logged with the tag and swallowed, so a
        // failed show leaves no dialog and no crash.
        try {
            fm.beginTransaction().remove(this).commit();
            super.show(fm, tag);
        } catch (Exception e) {
            e.printStackTrace();
            PLog.e("DialogViewHome", tag + " " + NullSafeOps.safeExceptionMessage(e));
        }
    }
}
