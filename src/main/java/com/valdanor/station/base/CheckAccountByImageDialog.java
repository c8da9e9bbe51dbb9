/*
 * Shows a captcha image and checks the code the user types against the server. The image is
 * requested from obtain_captcha when the view is created, when the user taps the image, and after
 * each rejected code. The typed code is posted to user_verify. Success passes an empty string to
 * the stored callback, dispatches true with the code and dismisses the dialog. Failure shows a new
 * captcha and dispatches false. showDialog must run first so the callback is stored before the
 * view exists, and onDestroy calls the callback again and then dispatchStop.
 */
package com.valdanor.station.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.listener.StateDispatcher;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.toast.ToastUtil;

import java.util.List;

public class CheckAccountByImageDialog extends StationBaseDialog {
    private ImageView captchaImage;
    private EditText verifyCodeInput;
    protected View closeButton;
    /**
     * Set only by showDialog. It receives an empty string on a successful check and again in
     * onDestroy, so one session can call it twice.
     */
    private ResultCallback resultCallback;

    /**
     * An empty input only shows a toast, and no request is sent.
     */
    private void submitCode() {
        String code = verifyCodeInput.getText()
                .toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showForActivity(getActivity(), "请输入验证码");
            return;
        }
        verifyAccount(code);

    }

    /**
     * 校验账号是否正确
     *
     * @param verifyCode
     *         验证码
     */
    private void verifyAccount(String verifyCode) {
        // The anonymous callback captures this final copy so it can pass the same code to the
        // dispatcher in both outcomes.
        final String verifyCodeParam = verifyCode;
        // The request body is {"station":true,"verify_code":<code>}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("station", true);
        jsonObject.addProperty("verify_code", verifyCode);
        // The URL is absolute, built from the current API base in ServiceEnv plus the path.
        RequestUtil.postRawAbsolute(ServiceEnv.getApiUrl() + "/api/phantom/user_verify", null,
                jsonObject.toString(), new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity response) {
                        // A null response is treated the same as success == false, and its error
                        // code is logged as "-1".
                        if (response == null || !response.success) {
                            PLog.e("CheckAccountByImageDialog", "image verify error:"
                                    + (response == null ? "-1" : response.errorCode));
                            // The dialog stays open with a fresh image, so the next attempt is
                            // checked against a new captcha.
                            fetchCaptcha();
                            // Falls back to the fixed failure text when there is no response or
                            // its errorMsg is empty.
                            ToastUtil.showShort(response == null
                                    || TextUtils.isEmpty(response.errorMsg) ? "验证失败" : response.errorMsg);
                            StateDispatcher.getInstance()
                                    .dispatchMessage(false, verifyCodeParam);

                        }
                        else {
                            // On success the callback runs before the dispatch and the dismiss.
                            ConsumerUtil.acceptIfNonNull(resultCallback, ret -> ret.accept(""));
                            StateDispatcher.getInstance()
                                    .dispatchMessage(true, verifyCodeParam);
                            dismiss();
                        }

                    }

                    // A transport failure is only logged: no toast, no new image, and the dialog
                    // stays open.
                    @Override
                    public void onFailure(int code, String msg) {
                        PLog.e("CheckAccountByImageDialog", "user_verify onFailure, code:" + code + ", msg:" + msg);
                    }
                });
    }

    /**
     * 请求校验图片
     */
    private void fetchCaptcha() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("station", true);
        RequestUtil.postRawAbsolute(ServiceEnv.getApiUrl() + "/api/phantom/obtain_captcha", null,
                jsonObject.toString(), new JsonCallback<RiskImageEntity>() {
                    @Override
                    public void onSuccess(int code, RiskImageEntity response) {
                        super.onSuccess(code, response);
                        // A failed captcha fetch closes the whole dialog, which also triggers the
                        // onDestroy callback and dispatchStop.
                        if (response == null || !response.success) {
                            ToastUtil.showShort("获取验证图片失败，请重试");
                            dismiss();
                            return;
                        }
                        // Only the first picture is shown. A null or empty list leaves the current
                        // image as it is.
                        List<String> pictures = response.result.pictures;
                        if (pictures != null && NullSafeOps.size(pictures) > 0) {
                            loadBase64Image(getActivity(), captchaImage, NullSafeOps.get(pictures, 0));
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        super.onFailure(code, msg);
                        Logger.e("CheckAccountByImageDialog", "onfailure, code:" + code + ", msg:" + msg);
                    }
                });
    }

    /**
     * 展示dialog
     *
     * @param activity
     */
    public void showDialog(AppCompatActivity activity, ResultCallback ret) {
        // Stored before show because the view, and with it the first captcha request, is created
        // later by the fragment manager.
        resultCallback = ret;
        show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.station_dialog_check_account_by_image, container, false);
        initViews(view);
        // Each new view requests its own captcha, so a recreated dialog never reuses an old image.
        fetchCaptcha();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConsumerUtil.acceptIfNonNull(resultCallback, ret -> ret.accept(""));
        StateDispatcher.getInstance().dispatchStop();
    }

    /**
     * 初始化view
     *
     * @param view
     */
    public void initViews(View view) {
        verifyCodeInput = view.findViewById(R.id.et_verify_code);
        closeButton = view.findViewById(R.id.iv_close);
        captchaImage = view.findViewById(R.id.iv_captcha_image);
        // Tapping the image requests a new one. These taps are not throttled, unlike the close
        // button.
        captchaImage.setOnClickListener((v) -> onRefreshClick(v));
        closeButton.setOnClickListener((v) -> onCloseClick(v));
        view.findViewById(R.id.tv_submit).setOnClickListener((v) -> onSubmitClick(v));

    }

    private void onSubmitClick(View v) {
        submitCode();
    }

    private void onCloseClick(View v) {
        // A throttled tap on close is ignored.
        if (!ClickThrottle.isThrottled()) {
            dismiss();
        }
    }

    private void onRefreshClick(View v) {
        fetchCaptcha();
    }

    /**
     * 展示base64的图片
     *
     * @param background
     * @param base64String
     */
    public static void loadBase64Image(Context ctx, ImageView background, String base64String) {
        if (ctx != null && !TextUtils.isEmpty(base64String)) {
            int integer = base64String.indexOf("base64,");
            if (integer != -1) {
                base64String = NullSafeOps.safeSubstring(base64String, integer + 7);
                byte[] decode = Base64Util.decode(base64String);
                GlideUtils.with(ctx).load(decode).diskCacheStrategy(DiskCacheStrategy.NONE).memoryCache(false).into(background);
            }
            else {
                // A string without the marker is only logged, and the ImageView keeps its previous
                // content.
                Logger.i("Image.GlideUtils", "params base64String isn't match, base64String:" + base64String);
            }
        }
        else {
            // Reached when the context is null or the string is empty.
            Logger.i("Image.GlideUtils", "don't match compulsive condition");
        }
    }

}
