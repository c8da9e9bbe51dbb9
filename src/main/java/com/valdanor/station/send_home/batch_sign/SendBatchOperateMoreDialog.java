/*
 * A dialog that lets the user pick a batch size of 2000 or 1000, or close without choosing.
 * Choosing a size sends that count to the OperateListener passed to setOperateListener, then
 * dismisses. The close icon and the cancel text only dismiss. The listener field is read at click
 * time, so it can be set or replaced after the views are bound.
 */
package com.valdanor.station.send_home.batch_sign;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class SendBatchOperateMoreDialog extends StationBaseDialog {

    /**
     * Receives the chosen batch size. Only the values 2000 and 1000 are ever passed, each from its
     * own button.
     */
    interface OperateListener{
        void onOperate(int count);
    }

    private TextView batch2000View;
    private TextView batch1000View;
    private TextView cancelView;
    private OperateListener listener;

    public void setOperateListener(OperateListener listener) {
        this.listener = listener;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the view is returned for the base dialog to attach;
        // passing container still gives it that parent's layout params.
        View view = inflater.inflate(R.layout.dialog_send_batch_operate_more, container, false);

        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        batch2000View = view.findViewById(R.id.tv_batch_2000);
        batch1000View = view.findViewById(R.id.tv_batch_1000);
        cancelView = view.findViewById(R.id.tv_batch_sign_close);
        // The icon and the cancel text both close the dialog without notifying the listener.
        view.findViewById(R.id.iv_batch_sign_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        batch2000View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is fixed per button inside its own notifyOperate. The listener is
                // handed over through SafeInvoker.acceptIfPresent rather than called directly.
                SafeInvoker.acceptIfPresent(listener, this::notifyOperate);
                // Dismissing after the notify lets the listener run while the dialog is still
                // shown. The state-loss variant lets dismissal go ahead even after state has been
                // saved.
                dismissAllowingStateLoss();
            }

            private void notifyOperate(OperateListener op) {
                op.onOperate(2000);
            }
        });
        batch1000View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafeInvoker.acceptIfPresent(listener, this::notifyOperate);
                dismissAllowingStateLoss();
            }

            private void notifyOperate(OperateListener op) {
                op.onOperate(1000);
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }
}
