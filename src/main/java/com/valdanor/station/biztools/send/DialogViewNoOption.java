/*
 * Shows a full-screen, undimmed dialog on a transparent background, with a hint text and a single
 * button. Its content comes from a DialogInfo, and a tap on the button is reported through an
 * ActionCallback. Callers set the info and the callback, then call show. onCreateView configures
 * the window, inflates the layout and hands it to initViews, which binds the texts and runs
 * setupWindow. Both setters must be called before the view is created, because the texts are read
 * only once, in initViews.
 */
package com.valdanor.station.biztools.send;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.biztools.R;

public class DialogViewNoOption extends DialogFragment {
    private Context context;
    private TextView hintView;
    private TextView buttonView;
    private SendDialogConfig.DialogInfo dialogInfo;
    private SendDialogCallbacks.ActionCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = e();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The window is configured here before inflation and again in setupWindow. A size
                // of -1 in both directions is the same MATCH_PARENT value that setupWindow writes.
                window.requestFeature(1);
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(-1, -1);
            }
        }
        View view = inflater.inflate(R.layout.send_dialog_no_options, container);
        initViews(view);
        return view;
    }

    /**
     * 设置窗口
     */
    private void setupWindow() {
        Window window = e().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            // A dim amount of 0 leaves whatever is behind the dialog undarkened.
            params.dimAmount = 0f;
            params.gravity = Gravity.CENTER;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(params);
        }
    }

    private void initViews(View view) {
        context = n();
        hintView = view.findViewById(R.id.hint);
        buttonView = view.findViewById(R.id.button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback may be unset, so it is null-checked; when present it receives the
                // code 4 before c() runs.
                if (callback != null) {
                    callback.onAction(4);
                }
                c();
            }
        });
        if (dialogInfo != null) {
            SafeCalls.setText(hintView, dialogInfo.getHintText());
            SafeCalls.setText(buttonView, dialogInfo.buttonText);
        }
        setupWindow();
    }

    @Override
    public void G_() {
        super.G_();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // context is assigned only in initViews, so this early return can happen only after a
            // view has been created. An exception from the cast or from super.show is caught and
            // printed instead of reaching the caller.
            if (context != null && ((FragmentActivity) context).O_().e()) {
                return;
            }
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDialogInfo(SendDialogConfig.DialogInfo dialogInfo) {
        this.dialogInfo = dialogInfo;
    }

    public void setCallback(SendDialogCallbacks.ActionCallback callback) {
        this.callback = callback;
    }
}
