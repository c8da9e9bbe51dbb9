/*
 * Dialog that collects a typed phone number, stores it into the call entity given through
 * setCallInfo, and starts an outbound call through OutCallHelper.makeCall. When makeCall reports a
 * result, the result is passed on to OutCallHelper.handleCallResult with the stored entity and
 * listener after 400 ms, and the dialog dismisses itself after 500 ms. A close view dismisses the
 * dialog directly. Each method first offers its arguments to EfixProxy.dispatch and skips its own
 * body when that dispatch is intercepted.
 */
package com.valdanor.station.biztools.outcall;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.android.efix.EfixProxy;
import com.android.efix.EfixResult;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.base.module_biz.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

public class OutCallVirtualPhoneEditDialog extends StationBaseDialog {
    public static com.android.efix.EfixTag efixTag;
    EditText phoneEditText;
    /**
     * Call entity from setCallInfo; the call button writes the typed number into it, so
     * setCallInfo must run before that button is tapped.
     */
    OutCallEntity outCallInfo;
    /**
     * Listener from setCallInfo, handed on unchanged to OutCallHelper.handleCallResult once a call
     * result arrives.
     */
    OutCallChooseDialog.OnCallResultListener chosenItem;

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View rootView;
        // When the dispatch is intercepted, the proxy's result is returned as the view and no
        // layout is inflated.
        EfixResult proxyResult = EfixProxy.dispatch(new Object[]{layoutInflater, viewGroup}, this, efixTag, false, 1685);
        if (proxyResult.intercepted) {
            return (View) proxyResult.result;
        }
        rootView = layoutInflater.inflate(R.layout.layout_edit_virtual_phone_dialog, viewGroup);
        View closeView = rootView.findViewById(R.id.close);
        this.phoneEditText = (EditText) rootView.findViewById(R.id.edit);
        ((Button) rootView.findViewById(R.id.call)).setOnClickListener(new View.OnClickListener() {
            public com.android.efix.EfixTag efixTag;

            @Override
            public void onClick(View view) {
                if (EfixProxy.dispatch(new Object[]{view}, this, efixTag, false, 1697).intercepted) {
                    return;
                }
                String phoneNumber = OutCallVirtualPhoneEditDialog.this.phoneEditText.getText().toString();
                // Only the length is checked, with no digit check: a 10-character entry shows the
                // toast and stops, while 11 or more characters go on to the call.
                if (TextUtils.isEmpty(phoneNumber) || SafeCalls.length(phoneNumber) < 11) {
                    ToastUtil.showToast((Activity) OutCallVirtualPhoneEditDialog.this.getContext(), "请输入正确的11号手机号码");
                    return;
                }
                // The number is stored on the shared entity before makeCall, so the entity later
                // given to handleCallResult carries the same number.
                OutCallVirtualPhoneEditDialog.this.outCallInfo.phoneNumber = phoneNumber;
                OutCallHelper.makeCall((FragmentActivity) OutCallVirtualPhoneEditDialog.this.getContext(), OutCallVirtualPhoneEditDialog.this.outCallInfo, new OutCallHelper.CallBack() {
                    @Override
                    public final void callBack(OutCallResponse.CallResult callResult) {
                        handleResult(callResult);
                    }
                }, OutCallVirtualPhoneEditDialog.this.getDialog().getWindow());
            }

            private void handleResult(final OutCallResponse.CallResult callResult) {
                if (EfixProxy.dispatch(new Object[]{callResult}, this, efixTag, false, 1700).intercepted) {
                    return;
                }
                // Both tasks are scheduled from the same moment, so executeResult runs at 400 ms
                // and the dismissal at 500 ms.
                ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallVirtualPhoneDialog.dismiss", new Runnable() {
                    @Override
                    public final void run() {
                        dismissDialog();
                    }
                }, 500L);
                // Running this 100 ms before the dismissal lets handleCallResult use the dialog's
                // fragment manager while the dialog is still attached.
                ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallVirtualPhoneDialog.executeResult", new Runnable() {
                    @Override
                    public final void run() {
                        executeResult(callResult);
                    }
                }, 400L);
            }

            private void dismissDialog() {
                if (EfixProxy.dispatch(new Object[0], this, efixTag, false, 1703).intercepted) {
                    return;
                }
                OutCallVirtualPhoneEditDialog.this.dismiss();
            }

            private void executeResult(OutCallResponse.CallResult callResult) {
                if (EfixProxy.dispatch(new Object[]{callResult}, this, efixTag, false, 1701).intercepted) {
                    return;
                }
                OutCallHelper.handleCallResult(callResult.resultType, OutCallVirtualPhoneEditDialog.this.getFragmentManager(), OutCallVirtualPhoneEditDialog.this.outCallInfo, OutCallVirtualPhoneEditDialog.this.chosenItem);
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OutCallVirtualPhoneEditDialog.this.dismissOnClose(view);
            }
        });
        return rootView;
    }

    private void dismissOnClose(View view) {
        // Rapid repeat taps on close are ignored through FastClickChecker.isFastClick.
        if (EfixProxy.dispatch(new Object[]{view}, this, efixTag, false, 1689).intercepted || FastClickChecker.isFastClick()) {
            return;
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        EfixResult proxyResult = EfixProxy.dispatch(new Object[]{bundle}, this, efixTag, false, 1687);
        if (proxyResult.intercepted) {
            return (Dialog) proxyResult.result;
        }
        Dialog dialog = super.onCreateDialog(bundle);
        Window window = dialog.getWindow();
        if (window != null) {
            // SOFT_INPUT_ADJUST_RESIZE
            window.setSoftInputMode(16);
        }
        return dialog;
    }

    public void setCallInfo(OutCallEntity outCallEntity, OutCallChooseDialog.OnCallResultListener onCallResultListener) {
        this.outCallInfo = outCallEntity;
        this.chosenItem = onCallResultListener;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        if (EfixProxy.dispatch(new Object[]{fragmentManager, tag}, this, efixTag, false, 1688).intercepted) {
            return;
        }
        try {
            // The fragment manager check runs only when the context is a FragmentActivity; if it
            // returns true, the dialog is not shown.
            if (getContext() instanceof FragmentActivity && ((FragmentActivity) getContext()).getSupportFragmentManager().e()) {
                return;
            }
            super.show(fragmentManager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
