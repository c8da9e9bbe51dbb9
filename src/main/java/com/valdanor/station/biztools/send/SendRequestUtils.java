/*
 * Wraps the station's send-related HTTP calls and the dialogs around them.
 * requestSelfPostAgreement fetches a popup and showPopup shows it as an option dialog or a plain
 * dialog. Accepting the option dialog calls openSelfPost, which reports its outcome through
 * SendStepCallback as onResult followed by a numbered onStep. The other methods query tab counters
 * and dots, route to the push-repo page after a settings pre-check, and mark an alert as read,
 * handing results to a ValueConsumer. Most methods and callbacks first call EfixPatchProxy and
 * return early when it reports isPatched.
 */
package com.valdanor.station.biztools.send;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.utils.BizDialogUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.report.SettingReporter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

/**
 * 寄件相关请求接口封装
 */

public class SendRequestUtils {
    public static String sendTag;

    /**
     * 请求自寄件协议弹窗信息
     */
    public static void requestSelfPostAgreement(Context context, FragmentManager fragmentManager, SendStepCallback sendCallback) {
        // Posts with no params and lets the returned popup decide what the user sees next; a
        // missing result or popup shows nothing.
        RequestUtil.postWithParams("/api/orion/basic/agreement/self_post/v2", null, null, new JsonCallback<SendPopupResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Failures only toast the error text, and sendCallback is not told, so the flow
                // stops here.
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showWithContext(context, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, SendPopupResponse response) {
                // When the patch proxy reports isPatched, the rest of this handler is skipped.
                if (EfixPatchProxy.proxyTwoArgs(statusCode, response, this, 323).isPatched) {
                    return;
                }
                super.onSuccess(statusCode, response);
                // Like the other handlers, a null response is ignored.
                if (null == response) {
                    return;
                }
                // A business failure toasts errorMsg and shows no popup.
                if (!response.success) {
                    ToastUtil.showShort(response.errorMsg);
                    return;
                }
                SendPopupResponse.PopupResult result = response.getResult();
                if (result == null) {
                    return;
                }
                SendPopupResponse.PopupInfo popup = result.popup;
                if (popup != null) {
                    // The village flag travels with the popup so that the later open request can
                    // add enable_type=village.
                    showPopup(popup, context, sendCallback, fragmentManager, result.isVillageBox);
                }
            }
        });
    }

    /**
     * 根据弹窗类型展示协议选项弹窗或普通弹窗
     */
    private static void showPopup(SendPopupResponse.PopupInfo popupInfo, final Context context, SendStepCallback sendCallback, FragmentManager fragmentManager, boolean isVillage) {
        // The boolean goes to the proxy as a byte, 1 for true and 0 for false.
        if (EfixPatchProxy.proxyStaticFiveArgs(popupInfo, context, sendCallback, fragmentManager, isVillage ? (byte) 1 : (byte) 0, 336).isPatched) {
            return;
        }
        // Type 1 builds a non-cancelable option dialog. Both of its actions call openSelfPost and
        // differ only in whether accept_deposit_rule is sent.
        if (popupInfo.popupType == 1) {
            final DialogViewWithOption optionDialog = new DialogViewWithOption();
            optionDialog.setVillage(isVillage);
            optionDialog.setData(popupInfo);
            optionDialog.setCancelable(false);
            // The same SendStepCallback serves as the dialog's option listener and is later passed
            // to openSelfPost, so the caller gets events from both.
            optionDialog.setOptionListener(sendCallback);

            optionDialog.setCallback(new SendCallback() {
                @Override
                public void onConfirm() {
                    if (EfixPatchProxy.proxyNoArg(this, 322).isPatched) {
                        return;
                    }
                    // Sends an empty map, so acceptDepositRule in openSelfPost is false. The
                    // dialog closes once the request is sent, not when the reply arrives.
                    openSelfPost(context, sendCallback, new HashMap<>(), isVillage);
                    optionDialog.close();
                }

                @Override
                public void onProtocolConfirmed() {
                    if (EfixPatchProxy.proxyNoArg(this, 324).isPatched) {
                        return;
                    }
                    PLog.i("SendRequestUtils", "clickAcceptDepositRule");
                    HashMap<String, String> param = new HashMap<>();
                    // openSelfPost compares against the string "true" to set acceptDepositRule, so
                    // results from this path report true.
                    NullSafeOps.safeHashMapPut(param, "accept_deposit_rule", "true");
                    openSelfPost(context, sendCallback, param, isVillage);
                    optionDialog.close();
                }
            });
            optionDialog.show(fragmentManager, "home");
            return;
        }
        // Any other type shows a plain dialog with the popup content and confirm label, after
        // reporting render and load.
        SettingReporter.reportRender("standard_normal_dialog");
        SettingReporter.reportPopupLoad("standard_normal_dialog", true, null);
        final StandardNormalDialog dialog = new StandardNormalDialog();
        if (popupInfo != null) {
            dialog.setContent(null, popupInfo.getContent(), popupInfo.confirmText, null);
        }
        dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            @Override
            public boolean onConfirm() {
                PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 318);
                if (patchResult.isPatched) {
                    return (Boolean) patchResult.result;
                }
                SettingReporter.reportPopupEvent("standard_normal_dialog", "confirm");
                if (sendCallback != null) {
                    // Step 4 tells the caller that the plain popup was confirmed; this path makes
                    // no request.
                    sendCallback.onStep(4);
                }
                return true;
            }

            @Override
            public void onClose() {
                if (EfixPatchProxy.proxyNoArg(this, 320).isPatched) {
                    return;
                }
                SettingReporter.reportPopupEvent("standard_normal_dialog", "close");
            }
        });
        dialog.show(fragmentManager, "home");
    }

    /**
     * 开通自寄件
     */
    public static void openSelfPost(Context context, SendStepCallback sendCallback, HashMap<String, String> param, boolean isVillage) {
        if (EfixPatchProxy.proxyStaticFourArgs(context, sendCallback, param, isVillage ? (byte) 1 : (byte) 0, 342).isPatched) {
            return;
        }
        // The village key is written into the caller's own map, so reusing that map keeps
        // enable_type=village in later requests.
        if (isVillage) {
            NullSafeOps.safeHashMapPut(param, "enable_type", "village");
        }
        // Computed once before sending, so both callbacks report whether this request carried
        // accept_deposit_rule=true. A null map or any other value gives false.
        final boolean acceptDepositRule = null != param && NullSafeOps.safeStringEquals("true", NullSafeOps.safeHashMapGet(param, "accept_deposit_rule"));
        RequestUtil.postForm("/api/orion/basic/self_post/open", null, param, new JsonCallback<SelfPostOpenResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (EfixPatchProxy.proxyTwoArgs(errorCode, errorMsg, this, 343).isPatched) {
                    return;
                }
                super.onFailure(errorCode, errorMsg);
                if (sendCallback != null) {
                    // Transport failures report open=false with isBindWeChat -1 and then toast; no
                    // onStep follows.
                    sendCallback.onResult(acceptDepositRule, false, errorMsg, errorCode, -1);
                }
                ToastUtil.showWithContext(context, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, SelfPostOpenResponse response) {
                if (EfixPatchProxy.proxyTwoArgs(statusCode, response, this, 335).isPatched) {
                    return;
                }
                super.onSuccess(statusCode, response);
                if (null == response) {
                    return;
                }
                // Business failures report open=false, toast inside the activity and end with step
                // 2. The toast call needs context to be an Activity.
                if (!response.success) {
                    if (sendCallback != null) {
                        sendCallback.onResult(acceptDepositRule, false, response.errorMsg, response.errorCode, -1);
                    }
                    ToastUtil.showInActivity((Activity) context, response.errorMsg);
                    if (null != sendCallback) {
                        sendCallback.onStep(2);
                    }
                    return;
                }
                // -1: 未返回绑定状态，1: 已绑定，0: 未绑定
                int isBindWeChat = -1;
                // Example: waybill_bind true gives 1, false gives 0, and a missing result or field
                // leaves -1.
                if (null != response.result && null != response.result.waybill_bind) {
                    isBindWeChat = UnboxGuard.unboxBoolean(response.result.waybill_bind) ? 1 : 0;
                }
                if (sendCallback != null) {
                    sendCallback.onResult(acceptDepositRule, true, "", 0, isBindWeChat);
                    // Example: a result with waybill_bind false and isVillage false gives step 5.
                    // The same result with isVillage true gives step 1, and a null result also
                    // gives step 1.
                    if (response.result != null && !UnboxGuard.unboxBoolean(response.result.waybill_bind) && !isVillage) {
                        sendCallback.onStep(5);
                    } else {
                        sendCallback.onStep(1);
                    }
                }
                // A non-empty guide_lego_url opens a guide dialog even when sendCallback is null;
                // this needs context to be a BaseStationActivity.
                if (response.result != null && !TextUtils.isEmpty(response.result.guide_lego_url)) {
                    BizDialogUtils.showBizDialog(response.result.guide_lego_url, (BaseStationActivity) context, null);
                }
            }
        });
    }

    /**
     * 查询页面头部数字
     */
    public static <T> void queryTabTip(ValueConsumer callback) {
        if (EfixPatchProxy.proxyStaticOneArg(callback, 345).isPatched) {
            return;
        }
        // Errors get only the base handling, so the consumer is called only for a response whose
        // tabNumResult is non-null.
        RequestUtil.postForm("/api/orion/tipInfo/query", null, null, new JsonCallback<RefreshTabNumEntity>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, RefreshTabNumEntity response) {
                if (EfixPatchProxy.proxyTwoArgs(statusCode, response, this, 328).isPatched) {
                    return;
                }
                super.onSuccess(statusCode, response);
                if (null == response) {
                    return;
                }

                if (null == response.tabNumResult) {
                    return;
                }
                if (null != callback) {
                    callback.accept(response.tabNumResult);
                }
            }
        });
    }

    /**
     * 农村件tab角标查询
     */
    public static <T> void queryRuralTabDot(ValueConsumer<T> callback) {
        if (EfixPatchProxy.proxyStaticOneArg(callback, 346).isPatched) {
            return;
        }
        // Sends an empty form map. As in queryTabTip, the consumer is called only when
        // tabDotResult is present and is never told of failures.
        RequestUtil.postForm("/logistics/codelivery/common/tip/list", null, new HashMap<>(), new JsonCallback<RuralTabDotEntity>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (EfixPatchProxy.proxyTwoArgs(errorCode, errorMsg, this, 329).isPatched) {
                    return;
                }
                super.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, RuralTabDotEntity response) {
                if (EfixPatchProxy.proxyTwoArgs(statusCode, response, this, 327).isPatched) {
                    return;
                }
                super.onSuccess(statusCode, response);
                if (null == response) {
                    return;
                }

                if (null == response.tabDotResult) {
                    return;
                }
                // The raw cast passes tabDotResult whatever T is, so the caller's T has to match
                // that result's type.
                if (null != callback) {
                    ((ValueConsumer) callback).accept(response.tabDotResult);
                }
            }
        });
    }


    /**
     * 预检通过后跳转 station_push_repo 页面，否则弹出设置提示
     */
    public static void navigateToPushRepo(Context context, FragmentActivity activity, boolean isCaptureMode, String imagePath) {
        if (EfixPatchProxy.proxyStaticFourArgs(context, activity, isCaptureMode ? (byte) 1 : (byte) 0, imagePath, 348).isPatched) {
            return;
        }
        // Routing depends on the pre-check result held by BasicSettingManager; a null result means
        // the settings were not obtained, and the user is asked to retry.
        BasicSettingEntity.PreCheckResultDTO preCheckResult = BasicSettingManager.getPreCheckResult();
        if (preCheckResult != null) {
            PLog.i("SendRequestUtils", "checkResult: " + preCheckResult.checkResult);
            if (preCheckResult.checkResult) {
                Bundle bundle = new Bundle();
                // In capture mode, the image path and captureMode flag go in the bundle and the
                // calling activity is finished after routing. Otherwise the page opens with an
                // empty bundle and the caller stays open.
                if (isCaptureMode) {
                    bundle.putString("imagePath", imagePath);
                    bundle.putBoolean("captureMode", true);
                    Router.build("station_push_repo").with(bundle).go(context);
                    if (null != activity) {
                        activity.finish();
                    }
                } else {
                    Router.build("station_push_repo").with(bundle).go(context);
                }
            } else {
                // A failed check shows the settings toast; only a tapped button with event_type 1
                // navigates, to that button's schema URL.
                GlobalToastUtils.showWithCallback(BasicSettingManager.getSetting(), activity, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button wrappedModel) {
                        if (EfixPatchProxy.proxyOneArg(wrappedModel, this, 326).isPatched) {
                            return;
                        }
                        if (wrappedModel == null) {
                            return;
                        }
                        if (wrappedModel.event_type == 1) {
                            RouteNavigator.getInstance().navigateByUrl(context, wrappedModel.schema);
                        }
                    }
                });
            }
        } else {
            PLog.i("SendRequestUtils", "no pre check");
            ToastUtil.showForActivity(activity, "获取设置信息失败，请重试");
        }
    }

    /**
     * Posts alert_type to mark that alert read. Both callbacks hand the consumer a single boolean,
     * and a failed transport gives false.
     */
    public static void markAlertRead(String alertType, ValueConsumer<Boolean> callback) {
        if (EfixPatchProxy.proxyStaticTwoArgs(alertType, callback, 352).isPatched) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "alert_type", alertType);
        RequestUtil.postForm("/api/logistics_roubaix/post/alert/read", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                if (EfixPatchProxy.proxyTwoArgs(statusCode, response, this, 330).isPatched) {
                    return;
                }
                super.onSuccess(statusCode, response);
                if (callback != null) {
                    // True only when the server reports success; a business error reports false.
                    callback.accept(null != response && response.success);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (EfixPatchProxy.proxyTwoArgs(errorCode, errorMsg, this, 332).isPatched) {
                    return;
                }
                super.onFailure(errorCode, errorMsg);
                if (callback != null) {
                    callback.accept(false);
                }
            }
        });
    }

    /**
     * Step codes used in this class: 1 means open succeeded, 2 means open was refused by the
     * server, 4 means the plain popup was confirmed, and 5 means open succeeded with the waybill
     * not bound outside village mode.
     */
    public interface SendStepCallback {
        void onStep(int step);

        /**
         * Empty by default, so implementers may handle only steps. openSelfPost calls it before
         * any onStep, with processDepositRule taken from the accept_deposit_rule param.
         */
        default void onResult(boolean processDepositRule, boolean open, String errMsg, int errCode, int isBindWeChat) {
        }
    }
}
