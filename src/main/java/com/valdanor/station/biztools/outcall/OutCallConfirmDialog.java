/*
 * Shows a confirmation whose button and close icon stay disabled while a countdown of about five
 * seconds runs. initView starts the CountDownTextView, disables both controls and attaches a
 * TimeRangeCallback. Each tick rewrites the button label with the remaining whole seconds. The
 * reset callback re-enables both controls and sets the plain label. Both the button and the close
 * icon only dismiss the dialog.
 */
package com.valdanor.station.biztools.outcall;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.PatchDispatcher;
import com.android.efix.PatchRedirect;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.base.module_biz.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.widgets.TimeRangeCallback;
import com.valdanor.station.uikit.widgets.CountDownTextView;

public class OutCallConfirmDialog extends StationBaseDialog {

    // Set by the hotfix framework so that a patch can take over the methods below.
    public static PatchRedirect patchRedirect;

    /**
     * Held as a field so the countdown callback can re-enable it.
     */
    private View closeView;
    private CountDownTextView countDownView;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{inflater, container}, this, patchRedirect, false, 1738);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        View view = inflater.inflate(R.layout.layout_virtual_call_confirm_dialog, container);
        closeView = view.findViewById(R.id.close);
        closeView.setOnClickListener(this::onCloseClick);
        countDownView = view.findViewById(R.id.confirm);
        // The end time is 5050 ms from now, with a tick interval of 1000 ms.
        countDownView.start(System.currentTimeMillis() + 5050, 1000);
        countDownView.setEnabled(false);
        // Both controls stay disabled until onReset runs.
        closeView.setEnabled(false);

        countDownView.setOnClickListener(this::onConfirmClick);

        // Attaches the callback that updates the label on each tick and re-enables the controls at
        // the end.
        startCountDown();

        return view;
    }

    private void onCloseClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1742);
        if (patchResult.handled) {
            return;
        }
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    private void onConfirmClick(View v) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1741);
        if (patchResult.handled) {
            return;
        }
        // There is no fast-click check; the button becomes clickable only after onReset enables
        // it.
        dismiss();
    }

    private void startCountDown() {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1739);
        if (patchResult.handled) {
            return;
        }
        countDownView.setCountDownListener(new TimeRangeCallback() {
            public PatchRedirect patchRedirect;

            @Override
            public void onReset() {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1681);
                if (patchResult.handled) {
                    return;
                }
                super.onReset();

                // Re-enables the two controls disabled in initView and replaces the counting label
                // with the plain one.
                countDownView.setEnabled(true);
                closeView.setEnabled(true);
                countDownView.setText("知道了");
            }

            @Override
            public void onRangeSelected(long millisUntilFinished, long interval) {
                PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{new Long(millisUntilFinished), new Long(interval)}, this, patchRedirect, false, 1682);
                if (patchResult.handled) {
                    return;
                }
                // Takes one interval off the time left. For example, 5050 and 1000 give 4050,
                // shown as 4; 1050 gives 50, which is not above 1000, so the label keeps its last
                // count.
                long countDownTime = (millisUntilFinished - interval);
                if (countDownTime > 1000) {
                    // Integer division drops the remainder: 2050 / 1000 shows 2.
                    countDownView.setText(SafeCalls.format("知道了(%d)", countDownTime / 1000));
                }
            }
        });
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        PatchResult patchResult = PatchDispatcher.dispatch(new Object[]{manager, tag}, this, patchRedirect, false, 1740);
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
}
