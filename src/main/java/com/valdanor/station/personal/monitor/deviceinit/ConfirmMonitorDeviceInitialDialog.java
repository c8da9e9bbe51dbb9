/*
 * Shows a confirmation dialog whose confirm button starts disabled and pale, with a five-second
 * countdown running on it. When the countdown's reset callback fires, it enables the button, turns
 * its text red and sets the plain label. The dismiss and close views only close the dialog. A
 * confirm tap notifies the optional OnConfirmListener and then dismisses. initView wires the views
 * and the countdown callback before starting the countdown, so setConfirmListener can be called
 * any time before the user confirms.
 */
package com.valdanor.station.personal.monitor.deviceinit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.widgets.CountDownTextView;
import com.valdanor.station.uikit.widgets.TimeRangeCallback;

public class ConfirmMonitorDeviceInitialDialog extends StationBaseDialog {
    private TextView dismissButton;
    private ImageView closeButton;
    private CountDownTextView countDownButton;
    /**
     * Optional and read at click time, so a null listener means confirm only dismisses.
     */
    private OnConfirmListener confirmListener;

    private void startCountdown() {
        countDownButton.setEnabled(false);
        countDownButton.setTextColor(ColorParser.parseColor("#F7C4C6"));
        // the confirm button stays disabled for five seconds, ticking every second
        countDownButton.startWithInterval(TimeStamp.getRealLocalTimeV2() + 5000L, 1000L);
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.dialog_confirm_monitor_device_initial, container, false);
        dismissButton = layout.findViewById(R.id.tv_next);
        closeButton = layout.findViewById(R.id.btn_close);
        dismissButton.setOnClickListener(v -> dismiss());
        closeButton.setOnClickListener(v -> dismiss());
        countDownButton = layout.findViewById(R.id.btn_confirm);
        countDownButton.setOnClickListener(v -> {
            // Taps caught by the 1000 ms throttle return before the listener, guarding against a
            // double onConfirm.
            if (ClickThrottle.isThrottledWithin(1000L)) {
                return;
            }
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
            // Dismisses after notifying, even with no listener set; state loss is allowed, so this
            // also works after the host saved its state.
            dismissAllowingStateLoss();
        });
        countDownButton.setCountDownListener(new TimeRangeCallback() {
            @Override
            public void onReset() {
                super.onReset();
                countDownButton.setEnabled(true);
                countDownButton.setTextColor(ColorParser.parseColor("#E53B43"));
                countDownButton.setText("确定");
            }

            @Override
            public void onRangeSelected(long deadlineInMillis, long latestRequestStamp) {
                super.onRangeSelected(deadlineInMillis, latestRequestStamp);
                // remaining seconds, rounded up
                long due = (deadlineInMillis - latestRequestStamp + 900) / 1000;
                countDownButton.setText("确定(" + due + "s)");
            }
        });
        // Called last, so the countdown listener is already attached when ticking begins.
        startCountdown();
        return layout;
    }

    /**
     * Package-private; DeviceInitComponent implements it to start device initialisation.
     */
    interface OnConfirmListener {
        void onConfirm();
    }
}
