/*
 * A general confirm dialog with a title, a message, confirm and cancel buttons and a close icon,
 * laid out from one of three layouts. Callers set the texts and the split and close-icon flags
 * before inflation, because initView chooses the layout from useSplitLayout and closeIconEnabled,
 * and initViews looks up the button container and divider only for the split layouts.
 * onViewCreated wires the three clicks, decides which texts and buttons show, then adjusts dp top
 * and left margins based on how many lines the title and message take. Each click asks
 * NormalDialogListener whether to dismiss, except close, which always dismisses.
 */
package com.valdanor.station.uikit.dialog;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;

public class StandardNormalDialog extends StationBaseDialog {
    String titleText;
    String messageText;
    String confirmText;
    String cancelText;
    NormalDialogListener listener;
    protected TextView titleView;
    protected TextView messageView;
    protected TextView cancelButton;
    protected TextView confirmButton;
    protected View closeView;
    protected ConstraintLayout buttonContainer;
    protected View dividerView;
    /**
     * Recomputed in onViewCreated from cancelText, so the constructor value is only a default.
     */
    private boolean hasCancelButton;
    /**
     * Must be set before initView, since it picks the layout and decides whether the container and
     * divider are looked up.
     */
    private boolean useSplitLayout;
    private boolean closeIconEnabled;
    private boolean closeHidden;

    public StandardNormalDialog() {
        if (EfixPatchProxy.proxyNoArgs(this, 2928).intercepted) {
            return;
        }
        hasCancelButton = true;
        useSplitLayout = false;
        closeIconEnabled = false;
        closeHidden = false;
    }

    /**
     * Converts dp to pixels and applies the same top margin to each non-null params object; in
     * split layouts only the container params are non-null.
     */
    private void setTopMargins(ConstraintLayout.LayoutParams confirmParams, ConstraintLayout.LayoutParams cancelParams,
                               ConstraintLayout.LayoutParams buttonContainerParams, int dp) {
        if (confirmParams != null) {
            confirmParams.topMargin = ScreenUtil.dip2px(dp);
        }

        if (cancelParams != null) {
            cancelParams.topMargin = ScreenUtil.dip2px(dp);
        }

        if (buttonContainerParams != null) {
            buttonContainerParams.topMargin = ScreenUtil.dip2px(dp);
        }
    }

    /**
     * Close always dismisses before calling onClose; the listener cannot keep the dialog open from
     * here.
     */
    private void onCloseClick(View view) {
        if (!ClickThrottle.isThrottled()) {
            dismissAllowingStateLoss();
            NormalDialogListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onClose();
            }
        }
    }

    /**
     * A true result from onConfirm dismisses the dialog and false keeps it open; with no listener,
     * a tap just dismisses.
     */
    private void onConfirmClick(View view) {
        if (!ClickThrottle.isThrottled()) {
            NormalDialogListener currentListener = listener;
            if (currentListener != null) {
                if (currentListener.onConfirm()) {
                    dismissAllowingStateLoss();
                }
            } else {
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Same rule as confirm; the listener's default onCancel returns true, so the dialog closes
     * unless onCancel is overridden to return false.
     */
    private void onCancelClick(View view) {
        if (!ClickThrottle.isThrottled()) {
            NormalDialogListener currentListener = listener;
            if (currentListener != null) {
                if (currentListener.onCancel()) {
                    dismissAllowingStateLoss();
                }
            } else {
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Without the split flag the plain layout is used and closeIconEnabled plays no part; with
        // it, closeIconEnabled chooses between the two alert layouts.
        View rootView = layoutInflater.inflate(useSplitLayout ? (closeIconEnabled ? R.layout.dialog_normal_confirm_alert_closev2 : R.layout.dialog_normal_confirm_alert) : R.layout.dialog_normal_confirm, viewGroup, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Leaves useSplitLayout unchanged, unlike setContentWithSplit.
     */
    public void setContent(String title, String message, String confirm, String cancel) {
        titleText = title;
        messageText = message;
        confirmText = confirm;
        cancelText = cancel;
    }

    public void setContentWithSplit(String title, String message, String confirm, String cancel, boolean split) {
        titleText = title;
        messageText = message;
        confirmText = confirm;
        cancelText = cancel;
        useSplitLayout = split;
    }

    /**
     * Affects the chosen layout only together with the split flag, but always changes the title
     * top margin when both title and message are shown.
     */
    public void enableCloseIcon() {
        closeIconEnabled = true;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        if (EfixPatchProxy.proxyTwoArgs(view, bundle, this, 2932).intercepted) {
            return;
        }
        super.onViewCreated(view, bundle);
        this.cancelButton.setOnClickListener(v -> this.onCancelClick(v));
        this.confirmButton.setOnClickListener(v -> this.onConfirmClick(v));
        // The close view is shown only when DialogUtils.isDialogBlocked() is false and
        // hideCloseButton was not called.
        if (!DialogUtils.isDialogBlocked() && !closeHidden) {
            NullSafeOps.safeSetVisibility(closeView, View.VISIBLE);
        } else {
            NullSafeOps.safeSetVisibility(closeView, View.GONE);
        }
        this.closeView.setOnClickListener(v -> this.onCloseClick(v));

        // An empty or null cancelText hides the cancel button and, in split layouts, the divider.
        if (!TextUtils.isEmpty(cancelText)) {
            NullSafeOps.safeSetText(cancelButton, cancelText);
            hasCancelButton = true;
        } else {
            hasCancelButton = false;
        }

        if (!TextUtils.isEmpty(confirmText)) {
            NullSafeOps.safeSetText(confirmButton, confirmText);
        }

        // 0 and 8 are the values of View.VISIBLE and View.GONE.
        cancelButton.setVisibility(hasCancelButton ? 0 : 8);
        if (dividerView != null) {
            NullSafeOps.safeSetVisibility(dividerView, hasCancelButton ? View.VISIBLE : View.GONE);
        }

        ConstraintLayout.LayoutParams titleLayoutParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        ConstraintLayout.LayoutParams confirmParams = null;
        ConstraintLayout.LayoutParams cancelParams = null;
        ConstraintLayout.LayoutParams containerParams = null;

        // Split layouts move the button container as a whole; other layouts move the two buttons
        // separately.
        if (buttonContainer != null) {
            containerParams = (ConstraintLayout.LayoutParams) buttonContainer.getLayoutParams();
        } else {
            confirmParams = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            cancelParams = (ConstraintLayout.LayoutParams) cancelButton.getLayoutParams();
        }

        if (confirmParams != null) {
            // Applies only outside split layouts: a lone confirm button gets a 20dp left margin,
            // and one beside cancel gets 8dp.
            if (!hasCancelButton) {
                confirmParams.leftMargin = ScreenUtil.dip2px(20.0f);
            } else {
                confirmParams.leftMargin = ScreenUtil.dip2px(8.0f);
            }
        }

        // With one of the two texts empty, a single line of text is shown in titleView, preferring
        // the title; e.g. title "" and message "Saved" shows "Saved", regular weight, with the
        // message view hidden.
        if (TextUtils.isEmpty(titleText) || TextUtils.isEmpty(messageText)) {
            String primaryText = !TextUtils.isEmpty(titleText) ? titleText : messageText;

            NullSafeOps.safeSetText(titleView, primaryText);
            messageView.setVisibility(View.GONE);
            titleView.getPaint().setFakeBoldText(false);
            titleLayoutParams.topMargin = ScreenUtil.dip2px(28.0f);

            // A wrapped single text gets a 22dp gap above the buttons, and a one-line text gets
            // 28dp.
            if (DialogUtils.getTextLineCount(primaryText, false) > 1) {
                setTopMargins(confirmParams, cancelParams, containerParams, 22);
            } else {
                setTopMargins(confirmParams, cancelParams, containerParams, 28);
            }
        } else {
            NullSafeOps.safeSetText(titleView, titleText);
            NullSafeOps.safeSetText(messageView, messageText);

            messageView.setVisibility(View.VISIBLE);
            titleView.getPaint().setFakeBoldText(true);

            // With both texts shown, the title sits 20dp from the top when the close icon is
            // enabled and 24dp otherwise.
            if (closeIconEnabled) {
                titleLayoutParams.topMargin = ScreenUtil.dip2px(20.0F);
            } else {
                titleLayoutParams.topMargin = ScreenUtil.dip2px(24.0F);
            }

            ConstraintLayout.LayoutParams messageLayoutParams = (ConstraintLayout.LayoutParams) messageView.getLayoutParams();
            // A title that wraps gets no gap above the message; a one-line title gets 4dp.
            if (DialogUtils.getTextLineCount(titleText, false) > 1) {
                messageLayoutParams.topMargin = 0;
            } else {
                messageLayoutParams.topMargin = ScreenUtil.dip2px(4.0F);
            }

            // A wrapped message gets 16dp above the buttons, and a one-line message gets 20dp.
            if (DialogUtils.getTextLineCount(messageText, true) > 1) {
                setTopMargins(confirmParams, cancelParams, containerParams, 16);
            } else {
                setTopMargins(confirmParams, cancelParams, containerParams, 20);
            }

            messageView.setLayoutParams(messageLayoutParams);
        }

        // The params objects were changed in place, so they are set back on the views to make the
        // new margins take effect.
        titleView.setLayoutParams(titleLayoutParams);

        // If a split layout lacks button_container, containerParams stays null and the individual
        // button params are applied instead.
        if (containerParams != null && buttonContainer != null && useSplitLayout) {
            buttonContainer.setLayoutParams(containerParams);
        } else {
            if (confirmParams != null) {
                confirmButton.setLayoutParams(confirmParams);
            }

            if (cancelParams != null) {
                cancelButton.setLayoutParams(cancelParams);
            }
        }
    }

    public void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        messageView = (TextView) view.findViewById(R.id.tv_message);
        cancelButton = (TextView) view.findViewById(R.id.tv_normal_cancel);
        confirmButton = (TextView) view.findViewById(R.id.tv_normal_confirm);
        closeView = view.findViewById(R.id.btn_close);

        // Non-split layouts clear both fields, which the null checks in onViewCreated use to
        // choose the non-split path.
        if (useSplitLayout) {
            buttonContainer = (ConstraintLayout) view.findViewById(R.id.button_container);
            dividerView = view.findViewById(R.id.button_divider);
        } else {
            buttonContainer = null;
            dividerView = null;
        }
    }

    @Deprecated
    public void hideCloseButton() {
        closeHidden = true;
    }

    public void setListener(NormalDialogListener normalDialogListener) {
        this.listener = normalDialogListener;
    }

    // The names send home's batch sign uses for setContentWithSplit and setListener.

    public void setContent(String title, String message, String confirm, String cancel, boolean split) {
        setContentWithSplit(title, message, confirm, cancel, split);
    }

    /**
     * Replaces the whole listener, so the cancel and close behaviour also comes from the one given
     * here.
     */
    public void setOnConfirmListener(NormalDialogListener normalDialogListener) {
        setListener(normalDialogListener);
    }

    /**
     * Only onConfirm must be implemented; onCancel returns true by default so cancel dismisses,
     * and onClose does nothing by default.
     */
    public interface NormalDialogListener {
        boolean onConfirm();

        default boolean onCancel() {
            return true;
        }

        default void onClose() {
        }
    }
}
