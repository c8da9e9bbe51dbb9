/*
 * Dialog for assigning one send order to a courier, with a reason and an optional remark.
 * bindOrder stores the order and result callback, then preloads reasons and couriers without a
 * callback. initView builds the form and, if an order is already bound, shows its order number and
 * sender address. Tapping the reason or courier row opens a picker, loading its list first if
 * still empty, and the picked item is stored in selectedReason or selectedPostman. The appoint
 * button validates those choices and the remark, posts the form, and on a successful response
 * reports true to the callback and closes.
 */
package com.valdanor.station.send.appoint;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.send.report.SendReporter;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class AppointAlertDialog extends StationBaseDialog {
    /**
     * Courier chosen in the picker; submitAppoint requires it before posting.
     */
    CourierListResponse.CourierInfo selectedPostman;
    EditText remarkEdit;
    View rootView;
    /**
     * Reasons from the try/appoint request. It stays null until a response carrying data arrives.
     */
    List<AppointReasonResponse.ReasonItem> reasonList;
    /**
     * Receives true after a successful appoint; it is set by bindOrder.
     */
    ResultCallback<Boolean> resultCallback;
    private TextView orderNoText;
    private TextView reasonText;
    private TextView postmanText;
    private TextView addrHintText;
    private TaskListData.TaskItem taskItem;
    private AppointReasonResponse.ReasonItem selectedReason;
    private TextView remarkCountText;
    private List<CourierListResponse.CourierInfo> postmanList;

    /**
     * Call this before the dialog's view is built, since initView reads taskItem to fill the order
     * number and address. Both preloads pass a null callback, so they only fill the lists and open
     * no picker, and a failed reason load shows no toast.
     */
    public void bindOrder(TaskListData.TaskItem taskItem, ResultCallback<Boolean> resultCallback) {
        this.taskItem = taskItem;
        this.resultCallback = resultCallback;
        loadReasons(null);
        loadPostmen(null);
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.dialog_appoint_alert, viewGroup, false);
        this.rootView = inflate;
        this.remarkEdit = (EditText) inflate.findViewById(R.id.et_appoint_remark);
        this.orderNoText = (TextView) this.rootView.findViewById(R.id.tv_order_no);
        this.addrHintText = (TextView) this.rootView.findViewById(R.id.tv_addr_hint);
        this.reasonText = (TextView) this.rootView.findViewById(R.id.tv_choose_reason);
        this.postmanText = (TextView) this.rootView.findViewById(R.id.tv_choose_postman);
        this.remarkCountText = (TextView) this.rootView.findViewById(R.id.tv_appoint_remark_count);
        EditText editText = this.remarkEdit;
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Past 50 characters the counter switches to the main color, but typing is not
                    // blocked; submitAppoint enforces the limit. With 51 characters it shows
                    // 51/50.
                    int length = editable.length();
                    if (length > 50) {
                        AppointAlertDialog.this.remarkCountText.setTextColor(AppointAlertDialog.this.getResources().getColor(R.color.pdd_main_color));
                    } else {
                        AppointAlertDialog.this.remarkCountText.setTextColor(AppointAlertDialog.this.getResources().getColor(R.color.color_2C1F20));
                    }
                    NullSafeOps.safeSetText(AppointAlertDialog.this.remarkCountText, length + "/50");
                }
            });
        }
        this.rootView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppointAlertDialog.this.dismiss();
            }
        });
        this.rootView.findViewById(R.id.tv_appoint).setOnClickListener(view -> onAppointClick(view));
        this.rootView.findViewById(R.id.rl_select_postman).setOnClickListener(view -> onPostmanClick(view));
        this.rootView.findViewById(R.id.rl_select_reason).setOnClickListener(view -> onReasonClick(view));
        // This later listener on iv_close replaces the one set above, so taps go to onCloseClick;
        // both only dismiss.
        this.rootView.findViewById(R.id.iv_close).setOnClickListener(view -> onCloseClick(view));
        // Filled only when bindOrder ran first; otherwise these fields keep their layout text.
        TaskListData.TaskItem taskItem = this.taskItem;
        if (taskItem != null) {
            NullSafeOps.safeSetText(this.orderNoText, taskItem.mailOrderSn);
            NullSafeOps.safeSetText(this.addrHintText, taskItem.getSenderAddrDetail());
        }
        return this.rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (EfixPatchProxy.proxyOneArg(bundle, this, 2563).intercepted) {
            return;
        }
        super.onCreate(bundle);
    }

    private void onAppointClick(View view) {
        // A reason must be chosen before anything else is checked.
        if (this.selectedReason == null && getActivity() != null) {
            ToastUtil.showWithContext(getActivity(), "\u6307\u6d3e\u539f\u56e0\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }
        submitAppoint();
    }

    private void submitAppoint() {
        String remark;
        EditText editText = this.remarkEdit;
        if (editText != null) {
            remark = editText.getText().toString();
        } else {
            remark = "";
        }
        // The remark is checked before the courier. More than 50 characters shows a toast and
        // sends nothing.
        if (NullSafeOps.safeStringLength(remark) > 50) {
            ToastUtil.showShort("\u5907\u6ce8\u5185\u5bb9\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc750");
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        TaskListData.TaskItem taskItem = this.taskItem;
        if (taskItem != null) {
            NullSafeOps.safeHashMapPut(hashMap, "mail_order_sn", taskItem.mailOrderSn);
        }
        // Posting stops here when no courier is chosen.
        if (this.selectedPostman == null && getActivity() != null) {
            ToastUtil.showWithContext(getActivity(), "\u6307\u6d3e\u5bf9\u8c61\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }
        // Form fields: the order number, the courier's orgId and empId, the remark, and the reason
        // code as a string.
        NullSafeOps.safeHashMapPut(hashMap, "appoint_org_id", String.valueOf(this.selectedPostman.orgId));
        NullSafeOps.safeHashMapPut(hashMap, "appoint_postman_id", this.selectedPostman.empId);
        NullSafeOps.safeHashMapPut(hashMap, "remark", remark);
        NullSafeOps.safeHashMapPut(hashMap, "reason", String.valueOf(this.selectedReason.code));
        RequestUtil.postForm("/api/logistics_roubaix/schedule/order/appoint", null, hashMap, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                if (EfixPatchProxy.proxyTwoArgs(code, errorMsg, this, 2537).intercepted) {
                    return;
                }
                super.onFailure(code, errorMsg);
                // Reports the failure with the error text, or an empty string when it is null,
                // together with the failure code.
                SendReporter.reportAppoint(false, errorMsg == null ? "" : errorMsg, code);
            }

            public void handleResponse(int code, StationBaseHttpEntity stationBaseHttpEntity) {
                if (EfixPatchProxy.proxyTwoArgs(code, stationBaseHttpEntity, this, 2536).intercepted) {
                    return;
                }
                super.onSuccess(code, stationBaseHttpEntity);
                // A response can arrive yet still be rejected. Success is judged by the entity's
                // success flag.
                if (stationBaseHttpEntity.success) {
                    SendReporter.reportAppoint(true, "", 0);
                    // Notifies the caller before the dialog closes.
                    AppointAlertDialog.this.resultCallback.accept(true);
                    ToastUtil.showShort("\u6307\u6d3e\u6210\u529f");
                    AppointAlertDialog.this.dismiss();
                    return;
                }
                // A rejected request reports the server's error code and message, and leaves the
                // dialog open for another try.
                SendReporter.reportAppoint(false, stationBaseHttpEntity.errorMsg, stationBaseHttpEntity.errorCode);
                ToastUtil.showShort(stationBaseHttpEntity.errorMsg);
            }

            @Override
            public void onSuccess(int code, StationBaseHttpEntity response) {
                handleResponse(code, response);
            }
        });
    }

    private void onReasonClick(View view) {
        selectReason();
    }

    // Loads the reasons first when they are not available yet.
    private void selectReason() {
        List<AppointReasonResponse.ReasonItem> list = this.reasonList;
        if (list != null && NullSafeOps.safeListSize(list) > 0) {
            showReasonDialog();
        } else {
            loadReasons(new ResultCallback<List<AppointReasonResponse.ReasonItem>>() {
                @Override
                public void accept(List<AppointReasonResponse.ReasonItem> reasons) {
                    handleReasonsLoaded(reasons);
                }

                public void handleReasonsLoaded(List<AppointReasonResponse.ReasonItem> reasons) {
                    // Opens the picker after any successful reply, even when reasonList was left
                    // null.
                    AppointAlertDialog.this.showReasonDialog();
                }
            });
        }
    }

    private void onPostmanClick(View view) {
        selectPostman();
    }

    // Loads the postmen first when they are not available yet.
    private void selectPostman() {
        List<CourierListResponse.CourierInfo> list = this.postmanList;
        if (list != null && NullSafeOps.safeListSize(list) > 0) {
            showPostmanDialog();
        } else {
            loadPostmen(new ResultCallback<List<CourierListResponse.CourierInfo>>() {
                @Override
                public void accept(List<CourierListResponse.CourierInfo> postmen) {
                    handlePostmenLoaded(postmen);
                }

                public void handlePostmenLoaded(List<CourierListResponse.CourierInfo> postmen) {
                    AppointAlertDialog.this.showPostmanDialog();
                }
            });
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void loadPostmen(ResultCallback<List<CourierListResponse.CourierInfo>> resultCallback) {
        HashMap hashMap = new HashMap<>();
        // The courier query is sent with filter_leave set to true.
        NullSafeOps.safeHashMapPut(hashMap, "filter_leave", "true");
        // The result goes through onPostmenLoaded, which keeps the list and forwards it to the
        // optional callback.
        CourierApi.queryCouriers(hashMap, list -> onPostmenLoaded(resultCallback, list));
    }

    private void loadReasons(ResultCallback<List<AppointReasonResponse.ReasonItem>> resultCallback) {
        HashMap<String, String> hashMap = new HashMap<>();
        TaskListData.TaskItem taskItem = this.taskItem;
        if (taskItem != null) {
            // Sends the order number only when an order is bound; otherwise the form is empty.
            NullSafeOps.safeHashMapPut(hashMap, "mail_order_sn", String.valueOf(taskItem.mailOrderSn));
        }
        RequestUtil.postForm("/api/logistics_roubaix/schedule/order/try/appoint", null, hashMap, new JsonCallback<AppointReasonResponse>() {
            private void deliverReasons(ResultCallback target) {
                target.accept(AppointAlertDialog.this.reasonList);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // Only loads started from a reason tap, which pass a callback, show the error. The
                // preload from bindOrder fails silently.
                if (resultCallback != null) {
                    ToastUtil.showShort(errorMsg);
                }
            }

            @Override
            public void onSuccess(int code, AppointReasonResponse response) {
                handleResponse(code, response);
            }

            public void handleResponse(int code, AppointReasonResponse appointReasonResponse) {
                // Any null step (response, data or reason list) leaves reasonList null, and a later
                // reason click then reloads.
                AppointAlertDialog.this.reasonList = (List) ConsumerUtil.CollectionOptional.of(appointReasonResponse).map(response -> response.data).map(result -> result.reasonList).orElse(null);
                // Delivers the freshly stored reasonList, which may be null, to the callback if
                // one was given.
                ConsumerUtil.acceptIfNonNull(resultCallback, target -> deliverReasons(target));
            }
        });
    }

    private void onPostmenLoaded(ResultCallback resultCallback, List list) {
        // A null result keeps the previous postmanList and skips the callback, so a picker
        // requested by selectPostman does not open.
        if (list != null) {
            this.postmanList = list;
            ConsumerUtil.acceptIfNonNull(resultCallback, target -> deliverPostmen(list, target));
        }
    }

    private static void deliverPostmen(List list, ResultCallback resultCallback) {
        resultCallback.accept(list);
    }

    private void showReasonDialog() {
        // Without a hosting activity, no picker opens.
        if (getActivity() != null) {
            SelectItemDialog selectItemDialog = new SelectItemDialog();
            // Passes the current choice along with the list; the picker's result goes to
            // onReasonSelected.
            selectItemDialog.setData(this.reasonList, this.selectedReason, new ResultCallback() {
                @Override
                public void accept(Object item) {
                    AppointAlertDialog.this.onReasonSelected((AppointReasonResponse.ReasonItem) item);
                }
            });
            selectItemDialog.show(getActivity().getSupportFragmentManager(), "SelectItemDialog");
        }
    }

    private void showPostmanDialog() {
        if (getActivity() != null) {
            SelectePostMainDialog selectePostMainDialog = new SelectePostMainDialog();
            // Argument order differs from the reason picker: here the current courier comes last.
            selectePostMainDialog.setData(this.postmanList, new ResultCallback() {
                @Override
                public void accept(Object item) {
                    AppointAlertDialog.this.onPostmanSelected((CourierListResponse.CourierInfo) item);
                }
            }, this.selectedPostman);
            selectePostMainDialog.show(getActivity().getSupportFragmentManager(), "selectPostMan");
        }
    }

    private void onReasonSelected(AppointReasonResponse.ReasonItem reasonItem) {
        this.selectedReason = reasonItem;
        // The row shows the reason's desc text, while submitAppoint later sends its code.
        NullSafeOps.safeSetText(this.reasonText, reasonItem.desc);
    }

    private void onPostmanSelected(CourierListResponse.CourierInfo courierInfo) {
        this.selectedPostman = courierInfo;
        // The row shows the courier's empName, while submitAppoint later sends its orgId and
        // empId.
        NullSafeOps.safeSetText(this.postmanText, courierInfo.empName);
    }
}
