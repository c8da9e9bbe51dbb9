/*
 * Asks for a phone number, optionally prefilled, under a title and message, and routes its close,
 * confirm and secondary buttons to caller callbacks. Title, message and default number must be set
 * before the view is inflated, because initView binds the views and applies them once. Confirm and
 * close run their callback and clear shouldNotifyOnDismiss before dismissing, so the dismiss
 * listener does not run dismissCallback a second time. When that listener is installed, any other
 * dismissal notifies dismissCallback. The secondary button runs its callback and leaves the dialog
 * open.
 */
package com.valdanor.station.push_repo.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class TemporaryMobileDialog extends StationBaseDialog {

    private EditTextWithDelete inputEditText;

    private TextView confirmButton, cancelButton;

    private TextView messageText, titleText;

    private View closeView;

    public interface ClickCallback {
        void onclick();
    }

    /**
     * Any of these may be null, and each is invoked through acceptIfNonNull.
     */
    ClickCallback primaryCallback, secondaryCallback, dismissCallback;

    private String title, message;

    private String defaultMobile;

    /**
     * While true, a dismissal seen by the dialog's dismiss listener runs dismissCallback. Confirm
     * and close clear it so the callback does not run twice.
     */
    boolean shouldNotifyOnDismiss;

    public TemporaryMobileDialog() {
        // If the patch proxy handles construction, the flag keeps Java's default of false, so
        // plain dismissals do not notify.
        if (EfixPatchProxy.invoke1(this, 1367).handled) {
            return;
        }
        shouldNotifyOnDismiss = true;
    }

    private void onConfirmClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        ConsumerUtil.acceptIfNonNull(primaryCallback, callback -> callback.onclick());
        shouldNotifyOnDismiss = false;
        dismissAllowingStateLoss();
    }

    /**
     * The close icon counts as cancel and reports through dismissCallback; there is no separate
     * cancel callback.
     */
    private void onCancelClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        ConsumerUtil.acceptIfNonNull(dismissCallback, callback -> callback.onclick());
        shouldNotifyOnDismiss = false;
        dismissAllowingStateLoss();
    }


    private void onDismiss2(DialogInterface dialogInterface) {
        if (shouldNotifyOnDismiss) {
            ConsumerUtil.acceptIfNonNull(dismissCallback, callback -> callback.onclick());
        }
    }

    /**
     * Unlike confirm and close, this button leaves the dialog open and the dismiss flag unchanged.
     */
    private void onSecondaryClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        ConsumerUtil.acceptIfNonNull(secondaryCallback, callback -> callback.onclick());
    }

    /**
     * Must be called before initView, because bindViews reads these values only once.
     */
    public void setTitleAndMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void bindViews(View view) {

        titleText = view.findViewById(R.id.station_city_choose_text);
        messageText = view.findViewById(R.id.station_city_list_text);
        inputEditText = view.findViewById(R.id.station_exception_edit_area_edt);
        closeView = view.findViewById(R.id.scan_in_close_icon);
        confirmButton = view.findViewById(R.id.station_back_btn);
        cancelButton = view.findViewById(R.id.station_wait_for_scan_scan_btn);
        // Sets 12 dp side margins on the content block when its parent is a ConstraintLayout.
        // Other kinds of layout params are applied again unchanged.
        View content = view.findViewById(R.id.station_scan_failed_frame_two_ll);
        if (content != null) {
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) layoutParams;
                constraintLayoutParams.rightMargin = ScreenUtil.dip2px(12);
                constraintLayoutParams.leftMargin = ScreenUtil.dip2px(12);
            }
            content.setLayoutParams(layoutParams);
        }

        // An empty title keeps the text from the layout, while an empty message hides the message
        // view.
        if (!TextUtils.isEmpty(title)) {
            NullSafeOps.safeSetText(titleText, title);
        }

        if (!TextUtils.isEmpty(message)) {
            NullSafeOps.safeSetText(messageText, message);
        } else {
            messageText.setVisibility(View.GONE);
        }
        // A prefilled number also switches the field to numeric input. Without one, the layout's
        // input type stays.
        if (!TextUtils.isEmpty(defaultMobile)) {
            inputEditText.setText(defaultMobile);

            inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Above Android P, the field is focused and the keyboard shown after 500 ms, once the
        // dialog has a window, and the cursor is moved past the prefilled number at once. On P and
        // below, the custom keyboard is turned off and focus is requested immediately.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "temp_mobile#keyboard", new Runnable() {
                @Override
                public void run() {
                    if (inputEditText != null) {
                        if (getDialog() != null &&
                                getDialog().getWindow() != null) {
                            inputEditText.getEditText().setDecorView(getDialog().getWindow().getDecorView());

                            inputEditText.getEditText().showKeyboard(getContext());
                        }

                        inputEditText.requestEditFocus(true);

                    }
                }
            }, 500);
            // Example: an 11-character default number puts the cursor at index 11, right after its
            // last character.
            if (!TextUtils.isEmpty(defaultMobile) && inputEditText.getEditText() != null) {
                IntentSender.setSelectionSafe(inputEditText.getEditText(), NullSafeOps.safeStringLength(defaultMobile));

            }
        } else {

            if (inputEditText.getEditText() != null) {
                inputEditText.getEditText().setEnableCustomKeyboard(false);
            }

            inputEditText.requestEditFocus(true);
        }
    }

    public void setDefaultMobile(String defaultMobile) {
        this.defaultMobile = defaultMobile;
    }

    /**
     * Works only after initView has bound inputEditText.
     */
    public String getCurrentMobile() {
        return inputEditText.getCurrentText();
    }

    /**
     * Lets a caller turn the dismiss notification off or back on for the next dismissal.
     */
    public void setShouldNotifyOnDismiss(boolean shouldNotifyOnDismiss) {
        this.shouldNotifyOnDismiss = shouldNotifyOnDismiss;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Views are bound right after inflation, so setter calls made later do not change what is
        // shown.
        View view = layoutInflater.inflate(R.layout.station_mobile_temporary_dialog, viewGroup, false);
        bindViews(view);
        return view;
    }

    public void setSecondaryCallback(ClickCallback clickCallback) {
        this.secondaryCallback = clickCallback;
    }

    public void setPrimaryCallback(ClickCallback clickCallback) {
        this.primaryCallback = clickCallback;
    }

    public void setDismissCallback(ClickCallback clickCallback) {
        this.dismissCallback = clickCallback;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        if (EfixPatchProxy.invoke2(bundle, this, 1370).handled) {
            return;
        }
        super.onActivityCreated(bundle);
        if (getDialog() != null &&
                getDialog().getWindow() != null) {
            // Displays shorter than 1000 px also resize the window for the soft input. For
            // example, a height of 960 adds ADJUST_RESIZE, while 1280 only requests a visible
            // keyboard.
            int h = ScreenUtil.getDisplayHeight();
            if (h < 1000) {

                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        if (EfixPatchProxy.invoke3(view, bundle, this, 1372).handled) {
            return;
        }
        super.onViewCreated(view, bundle);

        closeView.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        cancelButton.setOnClickListener(this::onSecondaryClick);
        // The dismiss listener that checks shouldNotifyOnDismiss is installed only when this AB
        // flag is on, which is its default. With the flag off, this class installs no dismiss
        // listener.
        if (AbTest.isTrue("ab_temp_mobile_dialog_3210", true)) {
            setOnDismissListener(this::onDismiss2);
        }

    }
}
