/*
 * Offers a second choice between a real call and a virtual call, using the OutCallEntity and
 * result listener passed to setCallData before showing. A real call reports 0 to the listener and
 * closes at once. A virtual call goes through OutCallHelper.requestVirtualCall. When its result
 * arrives, OutCallHelper.dispatchResult runs on the tool thread pool after 400 ms and the dialog
 * is dismissed after 500 ms. The close icon only dismisses.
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

public class OutCallAgainDialog extends StationBaseDialog {

    // Set by the hotfix framework so that a patch can take over the methods below.
    public static PatchRedirect patchRedirect;

    /**
     * Receives 0 directly for a real call and is handed to dispatchResult for virtual calls. It is
     * null until setCallData runs.
     */
    OutCallChooseDialog.OnCallResultListener callback;
    /**
     * Call data passed to requestVirtualCall and dispatchResult. It is null until setCallData
     * runs.
     */
    OutCallEntity callInfo;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{inflater, container}, this, patchRedirect, false, 1621);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        View view = inflater.inflate(R.layout.layout_show_virtual_call_again_dialog, container);
        view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);

        view.findViewById(R.id.real_call).setOnClickListener(new View.OnClickListener() {
            // This listener's own patch hook, separate from the dialog's static one.
            public PatchRedirect patchRedirect;

            @Override
            public void onClick(View v) {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1645);
                if (patchResult.handled) {
                    return;
                }
                // There is no fast-click check here, unlike the virtual-call button. A callback
                // that was never set makes this line throw.
                callback.onResult(0);
                dismiss();
            }
        });

        view.findViewById(R.id.virtual_call).setOnClickListener(new View.OnClickListener() {
            public PatchRedirect patchRedirect;

            @Override
            public void onClick(View v) {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1637);
                if (patchResult.handled) {
                    return;
                }
                // The cast assumes the host context is a FragmentActivity; the dialog window is
                // passed on to requestVirtualCall as well.
                // Fast repeated taps are ignored.
                if (!FastClickChecker.isFastClick()) {
                    // this::handleCallResult refers to the method declared below in this same
                    // anonymous listener.
                    OutCallHelper.requestVirtualCall((FragmentActivity) getContext(), callInfo, this::handleCallResult, getDialog().getWindow());
                }
            }

            // Called by requestVirtualCall with the call result. Inside this anonymous class,
            // dismiss and getFragmentManager resolve to the enclosing dialog.
            private void handleCallResult(VirtualCall.CallResult result) {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{result}, this, patchRedirect, false, 1638);
                if (patchResult.handled) {
                    return;
                }
                // the result is handled first, the dialog is dismissed shortly after
                ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallAgainDialog.dismiss", this::dismissDialog, 500);
                // This task is scheduled second but fires at 400 ms, 100 ms before the 500 ms
                // dismiss. dispatchResult therefore reads the fragment manager while the dialog
                // has not yet been dismissed.
                ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "OutCallAgainDialog.executeResult", () -> executeResult(result), 400);
            }

            private void dismissDialog() {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1641);
                if (patchResult.handled) {
                    return;
                }
                dismiss();
            }

            private void executeResult(VirtualCall.CallResult result) {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{result}, this, patchRedirect, false, 1640);
                if (patchResult.handled) {
                    return;
                }
                // result.status is handed to OutCallHelper to pick the follow-up; callInfo and
                // callback pass through unchanged.
                OutCallHelper.dispatchResult(result.status, getFragmentManager(), callInfo, callback);
            }
        });

        return view;
    }

    private void onCloseClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1630);
        if (patchResult.handled) {
            return;
        }
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{manager, tag}, this, patchRedirect, false, 1625);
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
     * The parameter order is entity then listener, the reverse of OutCallChooseDialog.setCallData.
     */
    public void setCallData(OutCallEntity callInfo, OutCallChooseDialog.OnCallResultListener callback) {
        this.callback = callback;
        this.callInfo = callInfo;
    }
}
