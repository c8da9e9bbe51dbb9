/*
 * Shows a message with confirm, cancel and close controls, runs an optional listener for each, and
 * then dismisses itself. Listeners are read at click time, so they can be set any time before a
 * click, and the setters return the dialog so calls chain. The cancel button, the close view, and
 * a back-press cancel all go to the cancel listener, and confirm goes to the confirm listener.
 * Touches outside the dialog do not cancel it.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class SceneSwitchDialog extends Dialog {
    private TextView messageView;
    private TextView confirmButton;
    private TextView cancelButton;
    private View closeView;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public SceneSwitchDialog(Context context) {
        this(context, R.style.standard_dialog_ab);
    }

    public SceneSwitchDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    private void initViews() {
        // Outside taps are ignored, so the only ways out are the three controls or a back-press
        // cancel.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.permission_scene_switch_dialog);
        messageView = (TextView) findViewById(R.id.tv_message);
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        closeView = findViewById(R.id.iv_close);
        confirmButton.setOnClickListener(view -> onConfirmClick(view));
        cancelButton.setOnClickListener(view -> onCancelClick(view));
        closeView.setOnClickListener(view -> onCloseClick(view));
        // Runs on back-press or cancel(). It passes a null view because no view was clicked.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                if (cancelListener != null) {
                    cancelListener.onClick(null);
                }
            }
        });
    }

    private void onCloseClick(View view) {
        // Reads the field once so the null check and the call use the same listener.
        View.OnClickListener cancelListener = this.cancelListener;
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
        // dismiss() does not fire the OnCancelListener above, so the cancel listener runs only
        // once per click.
        dismiss();
    }

    private void onCancelClick(View view) {
        View.OnClickListener cancelListener = this.cancelListener;
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
        dismiss();
    }

    private void onConfirmClick(View view) {
        View.OnClickListener confirmListener = this.confirmListener;
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
        dismiss();
    }

    public SceneSwitchDialog setMessage(String str) {
        NullSafeOps.safeSetText(messageView, str);
        return this;
    }

    public SceneSwitchDialog setConfirmListener(View.OnClickListener onClickListener) {
        this.confirmListener = onClickListener;
        return this;
    }

    public SceneSwitchDialog setCancelListener(View.OnClickListener onClickListener) {
        this.cancelListener = onClickListener;
        return this;
    }
}
