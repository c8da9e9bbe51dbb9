/*
 * Shows the phone number from the OutCallEntity and lets the user place a virtual call to it or
 * switch to an edit dialog. A call tap first checks for an 11-character number, then calls
 * OutCallHelper.requestVirtualCall. The result is dispatched after 400 ms and the dialog dismissed
 * after 500 ms on the tool thread pool. Either edit control opens OutCallVirtualPhoneEditDialog
 * with the same entity and listener and dismisses this dialog 90 ms later. setCallData must run
 * before the view is built, since initView reads the phone at once.
 */
package com.valdanor.station.biztools.outcall;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchRedirect;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.base.module_biz.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

public class OutCallVirtualPhoneDialog extends StationBaseDialog {

    // Set by the hotfix framework so that a patch can take over the methods below.
    public static PatchRedirect patchRedirect;

    private TextView phoneView;
    /**
     * Read in initView and on each tap; if it is null, building the view throws.
     */
    private OutCallEntity callInfo;
    /**
     * Passed on unchanged to dispatchResult and to the edit dialog.
     */
    OutCallChooseDialog.OnCallResultListener callback;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{inflater, container}, this, patchRedirect, false, 1654);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        View view = inflater.inflate(R.layout.layout_show_virtual_phone_dialog, container);
        View closeView = view.findViewById(R.id.close);
        phoneView = view.findViewById(R.id.phone);
        // callInfo is dereferenced here without a null check.
        SafeCalls.setText(phoneView, callInfo.phone);

        Button callBtn = view.findViewById(R.id.call);
        callBtn.setOnClickListener(this::onCallClick);

        view.findViewById(R.id.to_edit).setOnClickListener(this::onEditClick);
        view.findViewById(R.id.ic_to_edit).setOnClickListener(this::onIconEditClick);

        closeView.setOnClickListener(this::onCloseClick);

        return view;
    }

    private void onCallClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1665);
        if (patchResult.handled) {
            return;
        }
        // A null or empty number, or one whose length is not 11, shows a toast and stops. For
        // example, a 10-digit number never reaches requestVirtualCall.
        if (TextUtils.isEmpty(callInfo.phone) || SafeCalls.length(callInfo.phone) != 11) {
            ToastUtil.show(getActivity(), "请修改为正确的11号手机号码");
            return;
        }
        // The cast requires a FragmentActivity host; the dialog's window is passed to
        // requestVirtualCall as well.
        OutCallHelper.requestVirtualCall((FragmentActivity) getContext(),
                callInfo, this::handleCallResult, getDialog().getWindow());
    }

    /**
     * Callback given to requestVirtualCall.
     */
    private void handleCallResult(VirtualCall.CallResult result) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{result}, this, patchRedirect, false, 1666);
        if (patchResult.handled) {
            return;
        }
        // the result is handled first, the dialog is dismissed shortly after
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallVirtualPhoneDialog.dismiss", this::dismissDialog, 500);
        // This task fires at 400 ms, 100 ms before the 500 ms dismiss, so dispatchResult uses this
        // dialog's fragment manager before it is dismissed.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallVirtualPhoneDialog.executeResult", () -> executeResult(result), 400);
    }

    private void dismissDialog() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1669);
        if (patchResult.handled) {
            return;
        }
        dismiss();
    }

    private void executeResult(VirtualCall.CallResult result) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{result}, this, patchRedirect, false, 1668);
        if (patchResult.handled) {
            return;
        }
        // result.status selects the follow-up inside OutCallHelper; callInfo and callback pass
        // through unchanged.
        OutCallHelper.dispatchResult(result.status, getFragmentManager(), callInfo, callback);
    }

    private void onEditClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1663);
        if (patchResult.handled) {
            return;
        }
        // The edit dialog is shown through this dialog's fragment manager before the 90 ms delayed
        // dismiss.
        showEditDialog();
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallVirtualPhoneDialog.dismiss", this::dismissAfterEdit, 90);
    }

    private void dismissAfterEdit() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1664);
        if (patchResult.handled) {
            return;
        }
        dismiss();
    }


    /**
     * Behaves like onEditClick for the icon, with its own dismiss method scheduled under the same
     * task name.
     */
    private void onIconEditClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1661);
        if (patchResult.handled) {
            return;
        }
        showEditDialog();
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallVirtualPhoneDialog.dismiss", this::dismissAfterIconEdit, 90);
    }

    private void dismissAfterIconEdit() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1662);
        if (patchResult.handled) {
            return;
        }
        dismiss();
    }

    private void onCloseClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1660);
        if (patchResult.handled) {
            return;
        }
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    private void showEditDialog() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1657);
        if (patchResult.handled) {
            return;
        }
        // The new edit dialog gets the same entity and listener, so a later call result still
        // reaches the listener given to this dialog.
        OutCallVirtualPhoneEditDialog editDialog = new OutCallVirtualPhoneEditDialog();
        editDialog.setCallInfo(callInfo, callback);
        editDialog.show(getFragmentManager(), "OutCallVirtualPhoneEditDialog");
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{manager, tag}, this, patchRedirect, false, 1659);
        if (patchResult.handled) {
            return;
        }
        try {
            // the host activity's fragment manager decides whether showing is still allowed
            if (getContext() instanceof FragmentActivity && ((FragmentActivity) getContext()).O_().e()) {
                return;
            }
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter order is entity then listener, matching OutCallAgainDialog and the reverse of
     * OutCallChooseDialog.
     */
    public void setCallData(OutCallEntity callInfo, OutCallChooseDialog.OnCallResultListener callback) {
        this.callInfo = callInfo;
        this.callback = callback;
    }
}
