/*
 * Full-screen, transparent dialog for a send option, with a title, option text, an agreement
 * checkbox and clickable protocol links. Callers must set data, callback, village flag and step
 * listener before it is shown, because view creation reads them once. Confirming requires the
 * checkbox to be ticked. If the data carries a confirmPopup, a ProtocolDialog opens and its
 * confirmation calls SendCallback.onProtocolConfirmed. Otherwise SendCallback.onConfirm is called
 * directly. Every render, load, close and confirm is reported through SettingReporter.
 */
package com.valdanor.station.biztools.send;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.ProtocolDialog;
import com.valdanor.station.report.SettingReporter;
import com.valdanor.station.uikit.util.TextSpanUtils;
import com.valdanor.toast.ToastUtil;

public class DialogViewWithOption extends DialogFragment {

    private TextView confirmButton;
    private TextView protocolText;
    private CheckBox agreementCheckBox;
    private SendPopupResponse.PopupInfo dialogData;
    private SendCallback callback;
    private Context context;
    private TextView titleText;
    private TextView optionText;
    /**
     * Receives step code 4 when the close button is tapped.
     */
    private SendRequestUtils.SendStepCallback optionListener;

    private TextView tipText;

    /**
     * Selects the village layout in onCreateView, so it must be set before the view is created.
     */
    private boolean isVillage = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // requestFeature has to run before the content view is installed, which is why it
                // happens before inflation.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(0x00000000));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
            }
        }

        // The village and regular layouts must both provide the ids looked up in initViews,
        // because closeButton, confirmButton and agreementCheckBox are used without null checks.
        View view = inflater.inflate(isVillage ? R.layout.send_dialog_with_options_of_village : R.layout.send_dialog_with_options, container);
        initViews(view);
        return view;
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // context is only assigned in initViews, so it is null on a first show and the saved-state
        // check is skipped. The check only applies when the same instance is shown again.
        try {
            // Skips showing when the activity's state is already saved; any exception from
            // showing is swallowed.
            if (context != null && ((FragmentActivity) context).getSupportFragmentManager().isStateSaved()) {
                return;
            }
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configureWindow() {
        Window window = getDialog().getWindow();
        if (window != null) {
            // getAttributes returns WindowManager.LayoutParams. It is held as the base type and
            // cast back to set zero dim and center gravity.
            ViewGroup.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((WindowManager.LayoutParams) layoutParams).dimAmount = 0f;
            ((WindowManager.LayoutParams) layoutParams).gravity = Gravity.CENTER;

            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // The edited attributes take effect only once they are written back to the window.
            window.setAttributes((WindowManager.LayoutParams) layoutParams);
        }
    }

    private void initViews(View view) {

        // This context is used later by the toast, the clickable protocol text and the check in
        // show().
        context = getContext();

        // Render and load are reported each time the view is created, not once per instance.
        SettingReporter.reportRender("option_dialog");
        SettingReporter.reportPopupLoad("option_dialog", true, null);

        titleText = view.findViewById(R.id.send_dialog_title);
        optionText = view.findViewById(R.id.send_dialog_option_text);
        confirmButton = view.findViewById(R.id.send_option_confirm_button);
        protocolText = view.findViewById(R.id.send_protocol_text);
        agreementCheckBox = view.findViewById(R.id.send_agreement_checkbox);
        View closeButton = view.findViewById(R.id.close_button);
        tipText = view.findViewById(R.id.tv_option_tip) ;

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingReporter.reportPopupEvent("option_dialog", "close");
                // The step listener is notified before dismissal; the listener is optional.
                if (optionListener != null) {
                    optionListener.onStep(4);
                }
                close();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing proceeds until the checkbox is ticked.
                if (agreementCheckBox.isChecked()) {
                    if (dialogData != null && dialogData.confirmPopup != null) {
                        SettingReporter.reportPopupEvent("option_dialog", "confirm_with_option");

                        SettingReporter.reportRender("protocol_dialog");
                        SettingReporter.reportPopupLoad("protocol_dialog", true, null);

                        ProtocolDialog dialog = new ProtocolDialog();
                        // The protocol dialog's shouldDismiss reports the confirm, forwards to
                        // onProtocolConfirmed and returns true. Its onConfirm only reports a
                        // "close" event.
                        dialog.setData(dialogData.confirmPopup, new ProtocolDialog.VisitCallback() {
                            @Override
                            public boolean shouldDismiss() {
                                SettingReporter.reportPopupEvent("protocol_dialog", "confirm");
                                if (callback != null) {
                                    callback.onProtocolConfirmed();
                                }
                                return true;
                            }

                            @Override
                            public void onConfirm() {
                                SettingReporter.reportPopupEvent("protocol_dialog", "close");
                            }
                        });
                        // The protocol dialog is shown through the host activity's fragment
                        // manager, so the context must be a BaseStationActivity.
                        dialog.show(((BaseStationActivity)getContext()).getSupportFragmentManager(), "ProtocolDialog1");
                    } else {
                        SettingReporter.reportPopupEvent("option_dialog", "confirm");
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                    // This dialog is dismissed in both branches, which in the first branch is
                    // right after it opens the protocol dialog.
                    dismiss();
                } else {
                    // Without the tick, a toast is shown and the dialog stays open.
                    ToastUtil.showWithContext(context, "请先勾选协议");
                }
            }
        });

        // Without data, the views keep their layout defaults and only the listeners are active.
        if (dialogData != null) {
            NullSafeOps.safeSetText(confirmButton, dialogData.confirmText);
            NullSafeOps.safeSetText(titleText, dialogData.getTitle());
            if (optionText != null) {
                NullSafeOps.safeSetText(optionText, dialogData.getContent());
            }
            if(dialogData != null) {
                SendPopupResponse.AgreementContent customContent = dialogData.customContent ;
                if(customContent != null) {
                    if(tipText != null) {
                        NullSafeOps.safeSetText(tipText, customContent.contentExt);
                    }
                    // The clickable text is built from the read-notice content plus two title and
                    // URL pairs.
                    SpannableStringBuilder s = TextSpanUtils.buildClickableText(context,
                            customContent.userReadContent,
                            customContent.agreementTitle,
                            customContent.agreementUrl,
                            customContent.ticketAgreementTitle,
                            customContent.ticketAgreementUrl);
                    NullSafeOps.safeSetText(protocolText, s);
                    // LinkMovementMethod is what lets the clickable spans receive taps.
                    protocolText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }

        // The window is configured after the views are set up, while the dialog is being created.
        configureWindow();
    }

    public void setData(SendPopupResponse.PopupInfo popupInfo) {
        // This only takes effect if it is called before the view is created.
        dialogData = popupInfo;
    }

    public void setCallback(SendCallback callback) {
        this.callback = callback;
    }

    public void setVillage(boolean isVillage) {
        this.isVillage = isVillage;
    }

    public void close() {
        // Same as dismiss; the close button also uses it.
        dismiss();
    }

    public void setOptionListener(SendRequestUtils.SendStepCallback optionListener) {
        this.optionListener = optionListener;
    }
}
