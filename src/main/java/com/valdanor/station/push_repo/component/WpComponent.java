/*
 * Drives the courier-company and courier pickers of an inbound scan screen. It loads the company
 * list into a cached dialog and records the chosen wpCode. It then looks up the courier stored for
 * that code and fills two label views. The chosen wpCode and courier are shared state, read by the
 * courier picker, the arrears request and the unpaid-bill redirect, so a company has to be picked
 * before those run. handleScanError turns four server error codes into dialogs whose buttons post
 * back to the server, and results reach the host through WpComponentCallback. The context is cast
 * to both BaseStationActivity and FragmentActivity, so it must be an activity of both types.
 */
package com.valdanor.station.push_repo.component;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.WpListResponse;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.WpEntity;
import com.valdanor.station.entity.common.CommonBoolEntity;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.dialog.CouriersListDialog;
import com.valdanor.station.push_repo.entity.ArrearsResponse;
import com.valdanor.station.push_repo.entity.BillDetailResponse;
import com.valdanor.station.push_repo.entity.CouriersEntity;
import com.valdanor.station.push_repo.helper.PushRepoRuleUtil;
import com.valdanor.station.push_repo.service.CourierManager;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class WpComponent implements WpListDialog.WpSelectListener {
    /**
     * Created after the first successful load and reused by later showWpList calls. It is dropped
     * only by the dismiss listener, which is registered only when AbUtils.isAudioPlayOpt() is
     * true, and that forces a fresh request on the next call.
     */
    private WpListDialog wpListDialog;
    /**
     * Empty means no company has been picked; showCourierList refuses to open while it is empty.
     */
    private String wpCode = "";
    private CouriersEntity courier;
    private final TextView courierTextView;
    private final TextView companyTextView;
    /**
     * Holds the negation of the picked entry's isInitial flag; reset sets it back to false.
     */
    private boolean notInitial = false;
    private EditTextWithDelete waybillInput;
    private final Context context;
    private WpComponentCallback listener;
    /**
     * When true, onWpSelected skips the courier lookup and handleScanError shows no dialog at all.
     */
    private boolean legoVillageScene = false;

    public WpComponent(Context context, final TextView companyTextView, final TextView courierTextView,
                       EditTextWithDelete waybillInput, WpComponentCallback listener, boolean legoVillageScene) {
        this.context = context;
        this.companyTextView = companyTextView;
        this.courierTextView = courierTextView;
        this.waybillInput = waybillInput;
        this.listener = listener;
        this.legoVillageScene = legoVillageScene;
    }

    public String getWpCode() {
        return wpCode;
    }

    /**
     * Clears only the code; the labels, the courier and notInitial keep their values, unlike
     * reset.
     */
    public void clearWpCode() {
        wpCode = "";
    }

    public boolean getNotInitial() {
        return notInitial;
    }

    public CouriersEntity getCourier() {
        return courier;
    }

    public void setCourier(CouriersEntity courier) {
        this.courier = courier;
    }

    /**
     * Returns to the unpicked state by clearing code, flag and courier and restoring the grey
     * placeholder labels; resetHints does only the label part.
     */
    public void reset() {
        wpCode = "";
        notInitial = false;
        courier = null;
        if (courierTextView != null) {
            NullSafeOps.safeSetText(courierTextView, "请选择快递员");
            courierTextView.setTextColor(context.getResources().getColor(R.color.station_black_40));
        }
        if (companyTextView != null) {
            NullSafeOps.safeSetText(companyTextView, "请选择快递公司");
            companyTextView.setTextColor(context.getResources().getColor(R.color.station_black_40));
        }
    }

    public void showWpList(final FragmentManager fragmentManager) {
        // A first call, or one after the cache was dropped, requests the list. The mask shown here
        // is hidden on both the success and the failure path.
        if (wpListDialog == null) {
            ((BaseStationActivity) context).showMessageWithFlag("getWpList", true);
            PushRequestService.queryShipList(new JsonCallback<WpListResponse>() {
                public void handleWpList(int i, WpListResponse wpListResponse) {
                    super.onSuccess(i, wpListResponse);
                    ((BaseStationActivity) context).hideMask();
                    // A null body or success=false leaves wpListDialog null, so the next call
                    // sends the request again.
                    if (wpListResponse == null) {
                        PLog.e("WpComponent", "getWpList body null");
                        return;
                    }
                    if (!wpListResponse.success) {
                        PLog.e("WpComponent", "getWpList unSuc, errCode:" + wpListResponse.errorCode + ", errMsg:" + wpListResponse.errorMsg);
                        ToastUtil.showShort(wpListResponse.errorMsg);
                        return;
                    }
                    wpListDialog = new WpListDialog();
                    // Passes the current wpCode so the list can mark the previous pick; the last
                    // argument comes from a gray-rule switch.
                    wpListDialog.setData(wpListResponse.getResult(), wpCode, PushRepoRuleUtil.isInboundChangeWpNameGray());
                    wpListDialog.setOnWpSelectListener(WpComponent.this);
                    if (AbUtils.isAudioPlayOpt()) {
                        // With this switch off, the same dialog instance stays cached and is shown
                        // again through the else branch.
                        wpListDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
                    }
                    wpListDialog.show(fragmentManager, null);
                }

                @Override
                public void onSuccess(int i, WpListResponse data) {
                    handleWpList(i, data);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    super.onFailure(errorCode, errorMsg);
                    ((BaseStationActivity) context).hideMask();
                    ToastUtil.showShort(errorMsg);
                }

                private void onDialogDismissed(DialogInterface dialog) {
                    wpListDialog = null;
                }
            });
        } else {
            // Refreshes the marked entry, since wpCode may have changed since the dialog was
            // built.
            wpListDialog.setSelectedWpCode(wpCode);
            wpListDialog.show(fragmentManager, null);
        }
    }

    @Override
    public void onWpSelected(WpEntity wp) {
        // Shared state is updated before any callback, so a listener calling getWpCode or
        // getNotInitial already sees the new company.
        wpCode = wp.wpCode;
        notInitial = !wp.isInitial;
        if (companyTextView != null) {
            companyTextView.setTextColor(context.getResources().getColor(R.color.station_black_80));
            NullSafeOps.safeSetText(companyTextView, wp.wpName);
        }

        if (listener != null) {
            // onWpChanged fires here and again after the courier lookup returns, so the host hears
            // of the company change before the courier label is filled.
            listener.onWpChanged();
        }
        if (!legoVillageScene)
            CourierManager.getInstance().getCourier(wpCode, new ResultCallback<CouriersEntity>() {
                public void handleCourier(CouriersEntity courierSet) {
                    if (courierTextView != null) {
                        if (courierSet != null) {
                            NullSafeOps.safeSetText(courierTextView, courierSet.courier_name);
                        } else {
                            NullSafeOps.safeSetText(courierTextView, "暂无快递员");
                        }
                        courierTextView.setTextColor(context.getResources().getColor(R.color.station_black_80));
                    }
                    if (listener != null) {
                        listener.onWpChanged();
                    }
                    // Assigned after the second onWpChanged, so a listener calling getCourier
                    // during that call still gets the previous courier.
                    courier = courierSet;
                }

                @Override
                public void accept(CouriersEntity courierSet) {
                    handleCourier(courierSet);
                }
            }, (FragmentActivity) context);

        // waybillInput is read without a null check, unlike the two labels, so it must be non-null
        // whenever a company is picked.
        String trackNumber = waybillInput.getCurrentText();
        // The server record is changed only when the pick came from the user and a waybill is
        // already entered. For example, a user pick with an empty input sends nothing, and so does
        // a non-user pick with a waybill entered.
        if (wp.fromUser && !TextUtils.isEmpty(trackNumber)) {
            HashMap<String, String> map = new HashMap<>();
            NullSafeOps.safeMapPut(map, "wp_code", wpCode);
            NullSafeOps.safeMapPut(map, "waybill_code", trackNumber);

            RequestUtil.postForm("/api/orion/op/cabinet/in/prepare/modify", null, map, new JsonCallback<CommonBoolEntity>() {
                public void handleModifyResult(int i, CommonBoolEntity resultEntity) {
                    // The result is only logged; a false result or a failure leaves the local pick
                    // unchanged.
                    PLog.i("WpComponent", "change company result: " + (resultEntity == null ? null : resultEntity.result));
                }

                @Override
                public void onSuccess(int i, CommonBoolEntity data) {
                    handleModifyResult(i, data);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    super.onFailure(errorCode, errorMsg);
                }
            });
        }
    }

    public void showCourierList(final FragmentManager fragmentManager) {
        if (TextUtils.isEmpty(wpCode)) {
            ToastUtil.showShort("请先选择快递公司");
            return;
        }

        CourierManager.getInstance().queryCouriers(wpCode, new ResultCallback<List<CouriersEntity>>() {
            public void handleCourierList(List<CouriersEntity> couriersEntities) {
                if (couriersEntities == null) {
                    return;
                }
                CouriersListDialog couriersListDialog = new CouriersListDialog();
                // Preselects the current courier by its id, or passes -1 when no courier is held.
                couriersListDialog.setCouriers(couriersEntities, courier == null ? -1 : courier.courier_id);
                couriersListDialog.setOnCourierSelectedListener(new CouriersListDialog.OnCourierSelectedListener() {
                    @Override
                    public void onCourierSelected(CouriersEntity courier) {
                        // The pick is kept both in this component and in CourierManager under the
                        // current wpCode. Unlike handleCourier, this path leaves the label colour
                        // as it is and does not call onWpChanged.
                        WpComponent.this.courier = courier;
                        NullSafeOps.safeSetText(courierTextView, courier.courier_name);
                        CourierManager.getInstance().putCourier(wpCode, courier);
                    }
                });
                couriersListDialog.show(fragmentManager, null);
            }

            @Override
            public void accept(List<CouriersEntity> couriersEntities) {
                handleCourierList(couriersEntities);
            }
        }, (FragmentActivity) context);
    }

    public void handleScanError(int errorCode, String errorMessage,
                                final boolean resultFlag, FragmentManager fragmentManager) {
        // In this scene, every error code is only logged.
        if (legoVillageScene){
            PLog.i("WpComponent", "confirmScanInDialog skip, legoVillageScene, errorCode: " + errorCode);
            return;
        }

        // Each of the four matched codes opens its own dialog; any other code shows nothing.
        if (errorCode == 130120) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent(null, "该公司暂无合作快递员，请先联系快递员并绑定合作", "我知道了", null);
            dialog.show(fragmentManager, "RechargeConfirmDialog");
        } else if (errorCode == 130121) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent(null, "入库失败，该快递员存在支付失败的历史订单", "查看详情", "转为线下结算");
            // Confirm opens the unpaid-bill page. Both the second button and closing the dialog
            // post the offline-settlement confirmation with no parameters, and the response body
            // is not used.
            dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    openUnpaidBill();
                    return true;
                }

                @Override
                public boolean onCancel() {
                    RequestUtil.postWithParams("/api/orion/op/confirm/offline", null, null,
                            new JsonCallback<String>() {
                                public void handleConfirm(int i, String s) {
                                    super.onSuccess(i, s);
                                }

                                @Override
                                public void onSuccess(int i, String data) {
                                    handleConfirm(i, data);
                                }
                            });
                    return true;
                }

                @Override
                public void onClose() {
                    RequestUtil.postWithParams("/api/orion/op/confirm/offline", null, null,
                            new JsonCallback<String>() {
                                public void handleConfirm(int i, String s) {
                                    super.onSuccess(i, s);
                                }

                                @Override
                                public void onSuccess(int i, String data) {
                                    handleConfirm(i, data);
                                }
                            });
                }
            });
            dialog.show(fragmentManager, "Confirm1Dialog");
        } else if (errorCode == 130122) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContent(null, "入库失败，该快递员存在支付失败的历史订单", "查看详情", "我知道了");
            // Only confirm is overridden here, so the second button and closing send no request.
            dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    openUnpaidBill();
                    return true;
                }
            });
            dialog.show(fragmentManager, "PushRepoNoticeDialog");
        } else if (errorCode == 130123) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            // Uses a fixed prompt when the server message is empty, otherwise shows the server
            // text.
            dialog.setContent(null, TextUtils.isEmpty(errorMessage) ? "该快递员账户余额不足，是否允许今日欠费入库" : errorMessage, "允许", "不允许");
            // Allow sends allow_arrears=true; the other button and closing both send false.
            // resultFlag is passed through unchanged to onArrearsSet.
            dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    setCourierArrears(true, resultFlag);
                    return true;
                }

                @Override
                public boolean onCancel() {
                    setCourierArrears(false, resultFlag);
                    return true;
                }

                @Override
                public void onClose() {
                    setCourierArrears(false, resultFlag);
                }
            });
            dialog.show(fragmentManager, "PushRepoNoticeDialog");
        }
    }

    private void openUnpaidBill() {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "wp_code", wpCode);
        // courier_id becomes "0" when no courier is held.
        NullSafeOps.safeHashMapPut(params, "courier_id", String.valueOf(null != courier ? courier.courier_id : 0));

        // Needs a picked company and courier to be meaningful; it is reached only from the error
        // dialogs above.
        RequestUtil.postWithParams("/api/orion/op/redirect/unpaid/bill", null, params, new JsonCallback<BillDetailResponse>() {
            public void handleBillDetail(int errorCode, BillDetailResponse response) {
                super.onSuccess(errorCode, response);
                // A successful callback with an empty body navigates nowhere.
                if (response == null) {
                    return;
                }
                RouteNavigator.getInstance().navigateByUrl(context, response.result);
            }

            @Override
            public void onSuccess(int errorCode, BillDetailResponse response) {
                handleBillDetail(errorCode, response);
            }
        });
    }

    private void setCourierArrears(final boolean extend, final boolean resultFlag) {
        HashMap<String, String> params = new HashMap<>();
        // Sends "0" as courier_id when no courier is held, as in openUnpaidBill.
        NullSafeOps.safeHashMapPut(params, "courier_id", String.valueOf(null != courier ? courier.courier_id : 0));
        NullSafeOps.safeHashMapPut(params, "wp_code", wpCode);
        NullSafeOps.safeHashMapPut(params, "allow_arrears", String.valueOf(extend));

        RequestUtil.postForm("/api/orion/op/set/courier/arrears", null, params, new JsonCallback<ArrearsResponse>() {
            public void handleArrears(int i, ArrearsResponse response) {
                super.onSuccess(i, response);
                // The toast helper is given the response even when it is null. The host callback
                // runs only for a non-null response with success set, and it carries the server's
                // result next to the user's choice.
                GlobalToastUtils.show(response, (FragmentActivity) context);
                if (response != null && response.success) {
                    if (listener != null) {
                        listener.onArrearsSet(extend, response.result, resultFlag);
                    }
                }
            }

            @Override
            public void onSuccess(int i, ArrearsResponse response) {
                handleArrears(i, response);
            }
        });
    }

    /**
     * Restores only the placeholder texts and grey colour; code, courier and notInitial are kept.
     */
    public void resetHints() {
        if (courierTextView != null) {
            NullSafeOps.safeSetText(courierTextView, "请选择快递员");
            courierTextView.setTextColor(context.getResources().getColor(R.color.station_black_40));
        }

        if (companyTextView != null) {
            NullSafeOps.safeSetText(companyTextView, "请选择快递公司");
            companyTextView.setTextColor(context.getResources().getColor(R.color.station_black_40));
        }
    }

    /**
     * Host hooks. onWpChanged can fire twice per company pick, once before the courier lookup and
     * once after it, and it does not fire in the village scene after the first call. onArrearsSet
     * reports the allow choice, the server result and the flag given to handleScanError.
     */
    public interface WpComponentCallback {
        void onWpChanged();

        void onArrearsSet(boolean extend, boolean result, boolean resultFlag);
    }
}
