/*
 * Shows a phone number for reaching a package's pickup person, with dial and close buttons and an
 * optional identity-feedback link. bindRecord must run before the view is created, because
 * onViewCreated and updateFeedbackView read the fields it fills. initView inflates the layout, and
 * bindViews caches the views and widens the dialog on narrow screens. onViewCreated fills the
 * texts according to mobileType. The feedback link opens a confirmation dialog whose confirm posts
 * to one of two endpoints chosen by bizType, then replaces the feedback text on success.
 */
package com.valdanor.station.biztools.packetDetail;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.IdentityCheckResponse;
import com.valdanor.station.biztools.packetDetail.identity.DialHelper;
import com.valdanor.station.biztools.packetDetail.identity.MobileRecordResponse;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.PhoneUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.Detail.DetailEntity;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.util.TextSpanUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class MobileRecordDialog extends StationBaseDialog {
    protected TextView hintView; // 提示文字，如可拨打隐私号联系取件人
    protected TextView identificationTextView; // 身份识别到的号码文案
    protected TextView mobileView; // 展示的电话号码
    protected TextView privacyHintView; // 隐私保护提示
    protected TextView expireView; // 隐私号码失效时间
    protected TextView feedbackView; // 反馈文案，点击其中的按钮文字进行反馈
    protected TextView callButton;
    protected ImageView closeButton;

    private String packageId;
    private String packageOpUniqueId;
    private DetailEntity.ResultDTO.LogsDTO logsEntity;
    private MobileRecordResponse.MobileRecordEntity mobileRecord;
    private String mobile; // 被叫号码
    private String outIdentificationText; // 身份识别到的号码文案
    private String displayMobile; // 展示的电话号码
    /**
     * A value of 0 selects the privacy-number wording and shows the privacy hint and expiry; any
     * other value hides both and uses the plain wording.
     */
    private int mobileType;
    private String expireTime; // 有效期
    private ConstraintLayout dialogLayout; //整个对话框的布局
    private LinearLayout identificationLayout; // 身份识别号码的布局
    private int bizType = 0; // 1: 出库记录身份反馈, 2: 共配包裹身份反馈, 其他值不支持反馈

    public MobileRecordDialog() {
    }

    @Override
    public View initView(LayoutInflater mInflater, ViewGroup mContentContainer) {
        // Its own layout: inbound's station_package_common MobileRecordDialog holds
        // layout_mobile_record with other views.
        View view = mInflater.inflate(R.layout.biztools_layout_mobile_record,
                mContentContainer, false);
        // Views are cached here so that onViewCreated and the click handlers can use the fields
        // directly.
        bindViews(view);
        return view;
    }

    public void bindViews(View view) {
        hintView = view.findViewById(R.id.tv_mobile_hint);
        identificationTextView = view.findViewById(R.id.tv_outside_mobile);
        mobileView = view.findViewById(R.id.tv_protect_mobile);
        privacyHintView = view.findViewById(R.id.tv_protect_hint);
        expireView = view.findViewById(R.id.tv_protect_expire_time);
        callButton = view.findViewById(R.id.tv_dial_protect_mobile);
        closeButton = view.findViewById(R.id.iv_close_protect_mobile_dialog);
        feedbackView = view.findViewById(R.id.tv_identity_feedback);
        dialogLayout = view.findViewById(R.id.cl_dialog_container);
        identificationLayout = view.findViewById(R.id.ll_identification_container);
        //手机屏幕的宽度
        int displayWidth = ScreenUtil.getDisplayWidth();
        // Screen width less 73dp of margin. On a 360dp-wide screen this is 287dp, below the 290dp
        // floor, so the container width is forced to that 287dp in pixels.
        int bodyWidth = displayWidth - ScreenUtil.dip2px(73);
        //动态修复隐私弹框显示过小的问题
        if (AbTest.isTrue("ab_fix_dialog_ui", true)) {
            if (bodyWidth < (ScreenUtil.dip2px(290))) {
                // The cast requires the container's parent to be a FrameLayout; any other parent
                // type throws ClassCastException here.
                FrameLayout.LayoutParams dialogLayoutParams = (FrameLayout.LayoutParams) dialogLayout.getLayoutParams();
                dialogLayoutParams.width = displayWidth - ScreenUtil.dip2px(73);
                dialogLayout.setLayoutParams(dialogLayoutParams);
            }
        }
    }

    /**
     * The record is dereferenced at once, so a null mobileRecord throws here rather than reaching
     * updateFeedbackView's null check.
     */
    public void bindRecord(String packageId, String packageOpUniqueId, DetailEntity.ResultDTO.LogsDTO logsEntity, int bizType, MobileRecordResponse.MobileRecordEntity mobileRecord) {
        this.mobileRecord = mobileRecord;
        this.packageId = packageId;
        this.packageOpUniqueId = packageOpUniqueId;
        this.logsEntity = logsEntity;
        this.bizType = bizType;
        this.mobileType = mobileRecord.mobileType;
        this.mobile = mobileRecord.mobile;
        this.outIdentificationText = mobileRecord.outIdentificationText;
        this.expireTime = mobileRecord.expireTime;
        this.displayMobile = mobileRecord.displayMobile;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The feedback view is set up first because the expiry branch below may return early.
        updateFeedbackView();
        // The root view is passed in so that its context is still available for dialing after the
        // dialog has been dismissed.
        callButton.setOnClickListener((v) -> onCallClicked(view, v));
        closeButton.setOnClickListener(this::onCloseClicked);
        NullSafeOps.safeSetText(hintView, mobileType != 0 ? "可拨打以下号码联系取件人" : "可拨打隐私号联系取件人");
        privacyHintView.setVisibility(mobileType == 0 ? View.VISIBLE : View.GONE);
        expireView.setVisibility(mobileType == 0 ? View.VISIBLE : View.GONE);
        NullSafeOps.safeSetText(mobileView, displayMobile);
        identificationLayout.setVisibility(TextUtils.isEmpty(outIdentificationText) ? View.GONE : View.VISIBLE);
        NullSafeOps.safeSetText(identificationTextView, outIdentificationText);
        // Only the expiry styling is skipped; the rest of the content is already set, and
        // expireView keeps its layout text.
        if (TextUtils.isEmpty(expireTime)) {
            PLog.i("MobileRecordDialog", "no expireTime");
            return;
        }
        String text = "请在" + expireTime + "前拨打，超时需重新查看号码";
        SpannableStringBuilder protectBuilder = new SpannableStringBuilder(text);
        int expireTimeColor = SafeCalls.parseColorSafely("#FF7300");
        // The span starts at 2, just after the two-character prefix, and covers exactly the
        // expiry. For example, a 5-character expiry gets span 2..7.
        protectBuilder.setSpan(new ForegroundColorSpan(expireTimeColor), 2, 2 + NullSafeOps.safeStringLength(expireTime), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        NullSafeOps.safeSetText(expireView, protectBuilder);
    }

    private void onCallClicked(View context, View view) {
        // When a click is throttled, the dialog stays open and nothing below runs.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        // The dialog is dismissed before the number is checked, so an empty number still closes it
        // and then shows a toast.
        dismissAllowingStateLoss();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showGlobal("手机号为空");
            return;
        }

        // On a non-phone device no dial is attempted; only a toast is shown.
        if (PhoneUtil.isPhoneDevice()) {
            DialHelper.dialPhone(context.getContext(), mobile);
        } else {
            ToastUtil.showGlobal("请使用手机版app拨打电话");
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * 根据身份反馈状态隐藏或更新反馈文案
     */
    private void updateFeedbackView() {
        PLog.i("MobileRecordDialog", "handleFeedbackConsumer");
        if (mobileRecord == null) {
            return;
        }
        // A status of 0 hides the link, 1 shows a clickable feedback link, and 2 shows plain
        // server text; any other status leaves the layout's visibility as it is.
        if (mobileRecord.identityFeedbackStatus == 0) {
            feedbackView.setVisibility(View.GONE);
        } else if (mobileRecord.identityFeedbackStatus == 1) {

            feedbackView.setVisibility(View.VISIBLE);

            try {
                // If either part is missing, the view stays visible with its layout text and no
                // link is attached.
                if (TextUtils.isEmpty(mobileRecord.identityFeedbackText) || TextUtils.isEmpty(mobileRecord.identityFeedbackButton)) {
                    return;
                }
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mobileRecord.identityFeedbackText + mobileRecord.identityFeedbackButton);
                // The link span covers only the button text appended after the feedback text. For
                // example, a 10-character text plus a 2-character button gives span 10..12.
                int splitIndex = mobileRecord.identityFeedbackText.length();
                spannableStringBuilder.setSpan(new TextSpanUtils.LinkSpan(getContext(), "#0076FF", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PLog.i("MobileRecordDialog", "identity feedback dialog show");
                        StandardNormalDialog dialog = new StandardNormalDialog();
                        dialog.setContentWithSplit("确认无法联系取件人吗？", "反馈后我们将尽快引导取件人更新身份码绑定的手机号", "确认", "取消", true);
                        dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                            @Override
                            public boolean onConfirm() {
                                // When the switch is on, an unsupported bizType is only logged,
                                // and confirm returns true without sending a request.
                                if (bizType != 1 && bizType != 2) {
                                    if (AbTest.isTrue("pro_biz_error_32600", true)) {
                                        PLog.e("MobileRecordDialog", "fatal ex biz: " + bizType);
                                        return true;
                                    }
                                }
                                String url = "";
                                HashMap<String, Object> params = new HashMap<>();
                                if (bizType == 1) {
                                    NullSafeOps.safeHashMapPut(params, "package_id", packageId);
                                    NullSafeOps.safeHashMapPut(params, "package_op_unique_id", packageOpUniqueId);
                                    url = "/api/orion/op/record/out/identity/feedback";
                                } else if (bizType == 2) {
                                    // With a null logsEntity, the codelivery request is still
                                    // sent, but with no parameters.
                                    if (logsEntity != null) {
                                        NullSafeOps.safeHashMapPut(params, "unique_id", logsEntity.unique_id);
                                        NullSafeOps.safeHashMapPut(params, "site_order_sn", logsEntity.siteOrderSn);
                                        NullSafeOps.safeHashMapPut(params, "site_code", logsEntity.siteCode);
                                        NullSafeOps.safeHashMapPut(params, "action_type", logsEntity.actionType);
                                    }
                                    url = "/logistics/codelivery/package/identity/feedback";
                                }
                                PLog.i("MobileRecordDialog", "identity feedback onConfirm, params: " + params + ", url: " + url);

                                RequestUtil.postJsonMap(url, "feedbackDialog", params, new JsonCallback<IdentityCheckResponse>() {
                                    @Override
                                    public void onSuccess(int code, IdentityCheckResponse data) {
                                        super.onSuccess(code, data);
                                        if (data != null) {
                                            // The feedback text is replaced only when success,
                                            // result and result.result all hold. The errorMsg
                                            // toast is checked separately, so both toasts can
                                            // appear.
                                            if (data.success && data.result != null && data.result.result) {
                                                NullSafeOps.safeSetText(feedbackView, data.result.identityFeedbackText);
                                                ToastUtil.show(MobileRecordDialog.this.getContext(), "反馈成功");
                                            }
                                            if (!TextUtils.isEmpty(data.errorMsg)) {
                                                ToastUtil.show(MobileRecordDialog.this.getContext(), data.errorMsg);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, String msg) {
                                        super.onFailure(code, msg);
                                        // Failures with an empty message show no toast.
                                        if (!TextUtils.isEmpty(msg)) {
                                            ToastUtil.show(MobileRecordDialog.this.getContext(), msg);
                                        }
                                    }
                                });
                                return true;
                            }
                        });
                        // The confirmation is shown through this dialog's fragment manager, under
                        // the same tag that the request uses.
                        dialog.show(getFragmentManager(), "feedbackDialog");
                    }
                }), splitIndex, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                feedbackView.setText(spannableStringBuilder);
                // Without LinkMovementMethod, the LinkSpan's click listener would never receive
                // touches.
                feedbackView.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {
                // Any exception while building the link is logged, and the view stays visible with
                // whatever text it already had.
                PLog.e("MobileRecordDialog", Log.getStackTraceString(e));
            }
        } else if (mobileRecord.identityFeedbackStatus == 2) {
            feedbackView.setVisibility(View.VISIBLE);
            // If the text is empty, the view is shown with its layout text unchanged.
            if (!TextUtils.isEmpty(mobileRecord.identityFeedbackText)) {
                NullSafeOps.safeSetText(feedbackView, mobileRecord.identityFeedbackText);
            }
        }
    }
}
