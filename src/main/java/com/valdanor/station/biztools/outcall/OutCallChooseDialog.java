/*
 * Lets the user pick a real call or a virtual call for the OutCallEntity and listener given to
 * setCallData. A real call reports 0 to the listener and closes. A virtual call opens
 * OutCallVirtualPhoneDialog with the same entity and listener on this dialog's fragment manager.
 * It then dismisses this dialog after 90 ms on the tool thread pool. OnCallResultListener is the
 * result type that the other outcall dialogs here pass along.
 */
package com.valdanor.station.biztools.outcall;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchRedirect;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.base.module_biz.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class OutCallChooseDialog extends StationBaseDialog {

    // Set by the hotfix framework so that a patch can take over the methods below.
    public static PatchRedirect patchRedirect;

    private OutCallEntity callInfo;

    private OnCallResultListener callback;
    /**
     * Takes the listener first, unlike the other outcall dialogs' setCallData. Both fields are
     * read only on click, so they must be set before the user taps.
     */
    public void setCallData(OnCallResultListener listener, OutCallEntity entity) {
        callback = listener;
        callInfo = entity;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{inflater, container}, this, patchRedirect, false, 1653);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        View view = inflater.inflate(R.layout.layout_out_call_choose_dialog, container);
        View closeView = view.findViewById(R.id.close);
        view.findViewById(R.id.virtual_call).setOnClickListener(new View.OnClickListener() {
            public PatchRedirect patchRedirect;

            @Override
            public void onClick(View v) {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1676);
                if (patchResult.handled) {
                    return;
                }
                if (FastClickChecker.isFastClick()) {
                    return;
                }
                OutCallVirtualPhoneDialog dialog = new OutCallVirtualPhoneDialog();
                dialog.setCallData(callInfo, callback);
                // The next dialog is shown through this dialog's fragment manager before this one
                // is scheduled for dismissal.
                dialog.show(getFragmentManager(), "OutCallVirtualPhoneDialog");
                ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallChooseDialog.dismiss", this::dismissDialog, 90);
            }

            // Declared in the anonymous listener; dismiss resolves to the enclosing dialog.
            private void dismissDialog() {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1678);
                if (patchResult.handled) {
                    return;
                }
                dismiss();
            }
        });
        view.findViewById(R.id.real_call).setOnClickListener(this::onRealCallClick);
        closeView.setOnClickListener(this::onCloseClick);
        return view;
    }

    private void onRealCallClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1658);
        if (patchResult.handled) {
            return;
        }
        if (FastClickChecker.isFastClick()) {
            return;
        }
        // 0 is the value given to the listener for the real-call choice, the same value
        // OutCallAgainDialog sends.
        callback.onResult(0);
        dismiss();
    }

    private void onCloseClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1656);
        if (patchResult.handled) {
            return;
        }
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{manager, tag}, this, patchRedirect, false, 1655);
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
     * In the dialogs here, the listener gets 0 directly for a real call. For virtual calls it is
     * handed to OutCallHelper.dispatchResult.
     */
    public interface OnCallResultListener {
        void onResult(int result);
    }

}
