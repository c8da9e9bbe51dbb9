/*
 * Renders a send-page ad panel from a SendPageResult. setData fills a link line, an optional
 * agreement row with a checkbox, an action button and an optional appoint button, rebinding all of
 * them on each call. The action button either navigates to a jump URL or makes progress wait on
 * the agreement checkbox, possibly through a ProtocolDialog, and reports the outcome to the
 * Callback. The appoint button and the dialog's confirm both fetch a fresh result through
 * CourierApi.selfPostJump and feed it back into setData, so the panel redraws itself in place.
 */
package com.valdanor.station.send;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.ProtocolDialog;
import com.valdanor.station.biztools.send.SendPageResponse;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.send.appoint.CourierApi;
import com.valdanor.station.send.report.SendReporter;
import com.valdanor.station.uikit.util.TextSpanUtils;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import com.valdanor.pinduoduo.support.ValueConsumer;

import java.util.HashMap;
import java.util.Map;

public class SendADLayer extends LinearLayout {

    private TextView detailText;
    private TextView actionButton;
    private TextView appointButton;
    private CheckBox agreeCheckBox;
    private View agreeRow;
    private View detailRow;
    private TextView linkText;
    private View appointRow;

    private Context context;

    private Callback callback;

    /**
     * Filled from setPageContext and passed with every tracking event. It starts empty, so events
     * sent before setPageContext carry no parameters.
     */
    private Map<String, String> pageParams = new HashMap<>();

    public SendADLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SendADLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates with attachToRoot set to true, so the layout's views become children of this layout
     * and the lookups below search inside it.
     */
    private void initViews(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.send_ad_layer, this, true);
        detailText = view.findViewById(R.id.tv_call_courier_ad);
        actionButton = view.findViewById(R.id.tv_ad_action_btn);
        appointButton = view.findViewById(R.id.tv_appoint);
        agreeCheckBox = view.findViewById(R.id.chb_read_ad);
        agreeRow = view.findViewById(R.id.ll_read_ad);
        detailRow = view.findViewById(R.id.ll_ad_detail);
        linkText = view.findViewById(R.id.tv_ad_link);
        appointRow = view.findViewById(R.id.ll_appoint);
    }

    /**
     * Requests a new send-page result with reject_margin set to true. The reply arrives in
     * onMarginCancelled, which rebinds the panel.
     */
    private void onAppointClick(View v) {
        HashMap<String, String> param = new HashMap<>();
        NullSafeOps.safeHashMapPut(param, "reject_margin", "true");
        CourierApi.selfPostJump((ValueConsumer<SendPageResponse.SendPageResult>) this::onMarginCancelled, param);
    }

    private void onMarginCancelled(SendPageResponse.SendPageResult r) {
        if (EfixPatchProxy.proxyOneArg(r, this, 2475).intercepted) {
            return;
        }
        PLog.i("SendADLayer", "cancel r is ready");
        // Each flag is false when r is null, so a missing result is still reported. setData then
        // ignores the null and leaves the panel as it was.
        SendReporter.reportJumpV3(
                r != null,
                r != null && r.isMaster,
                r != null && r.jumpSelfPost,
                r != null && r.hitHomeGrey,
                "handleCancelMargin"
        );
        setData(r);
    }

    public String getPageSn() {
        return "123761";
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns without touching any view when data or its button is null, so an earlier binding
     * stays on screen.
     */
    public void setData(final SendPageResponse.SendPageResult data) {
        if (data == null) {
            return;
        }

        final SendPageResponse.SendPageResult.ButtonInfo button = data.button;
        if (button == null) {
            return;
        }

        // The checkbox is cleared on every bind, so a refreshed result requires the user to agree
        // again.
        agreeCheckBox.setChecked(false);
        if (TextUtils.isEmpty(button.content)) {
            linkText.setVisibility(View.GONE);
        } else {
            linkText.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(button.contentLink)) {
                NullSafeOps.safeSetText(linkText, button.content);
            } else {
                // The link part follows the plain content. For content Read (4 characters) plus
                // link text Terms, the click span covers offsets 4 to 9, while the background span
                // covers the whole string.
                String realText = button.content + button.contentLinkText;
                SpannableString spannableString = new SpannableString(realText);
                //设置字体颜色
                UrlSpan urlSpan = new UrlSpan(context, button.contentLink);
                int startPosition = NullSafeOps.safeStringLength(button.content);
                spannableString.setSpan(urlSpan, startPosition, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new BackgroundColorSpan(SafeCalls.parseColorSafely("#FFFFFFFF")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                NullSafeOps.safeSetText(linkText, spannableString);
                // LinkMovementMethod lets the ClickableSpan receive taps; without it the link text
                // would show but do nothing when tapped.
                linkText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        final SendPageResponse.SendPageResult.AgreementInfo agreement = button.agreement;
        if (agreement != null) {
            NullSafeOps.safeSetVisibility(detailRow, VISIBLE);
            NullSafeOps.safeSetVisibility(agreeRow, VISIBLE);
            // Builds the agreement text with tappable titles for the main and ticket agreements.
            // The detail row's visibility later decides whether the action button enforces the
            // checkbox.
            SpannableStringBuilder t = TextSpanUtils.buildClickableText(context,
                    agreement.userReadContent, agreement.agreementTitle, agreement.agreementUrl,
                    agreement.ticketAgreementTitle, agreement.ticketAgreementUrl);
            NullSafeOps.safeSetText(detailText, t);
            detailText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Only the detail row is hidden here; the agree row lies inside it, so it goes too.
            NullSafeOps.safeSetVisibility(detailRow, GONE);
        }

        NullSafeOps.safeSetText(actionButton, button.confirmText);
        // The event id chosen here is tracked again on click, with the last argument false at bind
        // time and true on a tap. The id depends only on whether jumpUrl is set.
        if (!TextUtils.isEmpty(button.jumpUrl)) {
            EventTracker.track("7754338", pageParams, null, false);
        } else {
            EventTracker.track("7754307", pageParams, null, false);
        }
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A jump URL takes priority: the tap navigates and returns without checking the
                // agreement or calling the Callback.
                if (!TextUtils.isEmpty(button.jumpUrl)) {
                    RouteNavigator.getInstance().navigateByUrl(context, button.jumpUrl);
                    EventTracker.track("7754338", pageParams, null, true);
                    return;
                }
                EventTracker.track("7754307", pageParams, null, true);
                // A visible detail row means an agreement was bound, so progress needs the
                // checkbox ticked. With no agreement, an error is reported under send_open and the
                // Callback proceeds directly.
                if (detailRow.getVisibility() == VISIBLE) {
                    if (agreeCheckBox.isChecked()) {
                        if (button.confirmPopup != null) {
                            ProtocolDialog dialog = new ProtocolDialog();
                            dialog.setData(button.confirmPopup, new ProtocolDialog.VisitCallback() {
                                // Calls onAgreed each time the dialog asks and always answers
                                // true.
                                @Override
                                public boolean shouldDismiss() {
                                    if (callback != null) {
                                        callback.onAgreed();
                                    }
                                    return true;
                                }

                                @Override
                                public void onConfirm() {
                                    // Fetches a fresh result with empty parameters, unlike the
                                    // reject_margin flag on the appoint path. refreshData rebinds
                                    // the panel with it, which also unchecks the agreement box.
                                    CourierApi.selfPostJump((ValueConsumer<SendPageResponse.SendPageResult>) this::refreshData, new HashMap<>());
                                }

                                private void refreshData(SendPageResponse.SendPageResult r) {
                                    if (EfixPatchProxy.proxyOneArg(r, this, 2469).intercepted) {
                                        return;
                                    }
                                    PLog.i("SendADLayer", "cancel r is ready");
                                    SendReporter.reportJumpV3(
                                            (r != null),
                                            (r != null && r.isMaster),
                                            (r != null && r.jumpSelfPost),
                                            (r != null && r.hitHomeGrey),
                                            "adRefresh"
                                    );
                                    setData(r);
                                }
                            });
                            // The cast requires this view to sit in a BaseStationActivity, whose
                            // fragment manager shows the dialog.
                            dialog.show(((BaseStationActivity) getContext()).getSupportFragmentManager(), "ProtocolDialog2");
                        } else {
                            if (callback != null) {
                                callback.onProceed();
                            }
                        }
                    } else {
                        ToastUtil.showWithContext(getContext(), "请阅读并勾选协议");
                    }
                } else {
                    PmmReportUtil.reportError("send_open", "", 0);
                    if (callback != null) {
                        callback.onProceed();
                    }
                }
            }
        });

        // A non-empty cancelText shows the appoint row with that text and sends taps to
        // onAppointClick; otherwise the row and the button are hidden.
        if (!TextUtils.isEmpty(button.cancelText)) {
            NullSafeOps.safeSetText(appointButton, button.cancelText);
            appointButton.setVisibility(VISIBLE);
            NullSafeOps.safeSetVisibility(appointRow, VISIBLE);
            appointButton.setOnClickListener(this::onAppointClick);
        } else {
            appointButton.setVisibility(GONE);
            NullSafeOps.safeSetVisibility(appointRow, GONE);
        }
    }

    public void setPageContext(Map<String, String> params) {
        // Clearing first means each call replaces the earlier parameters, and a null map leaves
        // pageParams empty.
        pageParams.clear();
        if (params == null) {
            return;
        }
        pageParams.putAll(params);
        NullSafeOps.safeMapPut(params, "page_sn", getPageSn());
    }


    /**
     * Makes a span of text open its url through RouteNavigator when tapped, drawn without an
     * underline in a fixed blue color.
     */
    public class UrlSpan extends ClickableSpan {

        private String url;

        private Context context;

        public UrlSpan(Context context, String url) {
            this.url = url;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            RouteNavigator.getInstance().navigateByUrl(context, url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);      //去掉下划线
            ds.setColor(0xFF5676E2);     //设置文字颜色
        }
    }

    /**
     * onProceed is called when the user may continue without a protocol popup; onAgreed is called
     * when the ProtocolDialog asks whether to dismiss.
     */
    public interface Callback {
        void onProceed();
        void onAgreed();
    }

}
