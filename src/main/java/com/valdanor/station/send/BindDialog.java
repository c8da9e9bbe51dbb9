/*
 * Shows a full-screen dialog fragment with a title message and cancel, confirm and close controls,
 * each of which forwards to an optional listener set by the caller. setMessage must be called
 * before the view is created, because bindViews copies the message into the title only once.
 * Listeners are read at click time, so they can be set later. show skips display when the host's
 * fragment state is already saved.
 */
package com.valdanor.station.send;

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

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class BindDialog extends DialogFragment {

    /**
     * Set from getContext in bindViews, so it stays null until the view has been created once;
     * show relies on it for the saved-state check.
     */
    private Context context;

    public interface CancelListener {
        void onCancel();
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface DismissListener {
        void onDismiss();
    }

    private TextView titleView;
    private View cancelView;
    private TextView confirmButton;

    private String message;

    private CancelListener cancelListener;
    private ConfirmListener confirmListener;

    private DismissListener dismissListener;

    /**
     * Starts the message empty, so the title shows blank text when setMessage is never called.
     */
    public BindDialog() {
        if (EfixPatchProxy.proxyNoArg(this, 2413).intercepted) {
            return;
        }
        message = "";
    }

    /**
     * Stretches the window to fill the screen, centers it and sets dimAmount to 0 so the content
     * behind is not darkened. The attributes take effect only when they are written back with
     * setAttributes.
     */
    private void applyWindowStyle() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0;
            params.gravity = Gravity.CENTER;
            // make background transparent
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(params);
        }
    }

    private void bindViews(View rootView) {

        context = getContext();

        titleView = rootView.findViewById(R.id.tv_dialog_title);
        cancelView = rootView.findViewById(R.id.btn_dialog_cancel);
        confirmButton = rootView.findViewById(R.id.btn_dialog_confirm);

        View closeBtn = rootView.findViewById(R.id.dialog_close_btn);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                    BindDialog.this.dismiss();
                }
            });
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        NullSafeOps.safeSetText(titleView, message);
        applyWindowStyle();
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PatchResult patchResult = EfixPatchProxy.proxyThreeArgs(inflater, container, savedInstanceState, this, 2414);
        if (patchResult.intercepted) {
            return (View) patchResult.result;
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The no-title feature has to be requested before the layout is inflated into the
                // window, because Android rejects requestFeature once content has been added.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
        View view = inflater.inflate(R.layout.bind_dialog, container);
        // bindViews then wires the listeners, sets the title and applies the full-screen window
        // attributes again.
        bindViews(view);
        return view;
    }

    @Override
    public void onStop() {
        if (EfixPatchProxy.proxyNoArg(this, 2415).intercepted) {
            return;
        }
        super.onStop();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // If the host's fragment state is already saved, committing the show transaction would
            // throw an IllegalStateException, so the call returns without showing. The cast
            // assumes the context is a FragmentActivity.
            if (context != null) {
                boolean skipShow = ((FragmentActivity) context).getSupportFragmentManager().isStateSaved();
                if (skipShow) {
                    return;
                }
            }
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
