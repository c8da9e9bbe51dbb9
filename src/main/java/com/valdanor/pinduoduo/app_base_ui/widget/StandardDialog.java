/*
 * Full dialog with a title, a message area, an optional icon and a row of primary and secondary
 * buttons, plus an optional confirm view. As in the alert dialog, the three-argument constructor
 * sets showConfirm before initView, so the confirm layout is chosen, and its confirm view calls
 * the stored listener and then dismisses. The two button-visibility setters read each other's
 * current visibility to decide whether the shared row stays shown, and hiding one button switches
 * the other to a single-button background. Every setter checks its view first, so a layout that
 * lacks a view turns that setter into a no-op.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

public class StandardDialog extends StandardDialogBase {

    private Context context;
    private TextView titleView;
    private TextView messageView;
    private TextView primaryButton;
    private TextView secondaryButton;
    private View buttonContainer;
    private ImageView iconView;
    /**
     * Container that setMessageVisible toggles, in place of the message text view itself.
     */
    private View extraView;
    private View confirmView;
    /**
     * Assigned before initView only in the three-argument constructor; the two-argument one leaves
     * it false and gets the plain layout.
     */
    private boolean showConfirm;

    /**
     * Read when the confirm view is clicked, so it can be set at any time after construction.
     */
    private View.OnClickListener confirmClickListener;

    public StandardDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    public StandardDialog(Context context, int themeResId, boolean isConfirm) {
        super(context, themeResId);
        showConfirm = isConfirm;
        initView(context);
    }

    /**
     * The layout has to be set before any findViewById call. Both branches share the lookups that
     * follow, so the ids must exist in both layouts for the setters to work.
     */
    private void initView(Context context) {
        this.context = context;
        if (showConfirm) {
            setContentView(R.layout.standard_dialog_new_v2);
            confirmView = findViewById(R.id.standard_dialog_confirm_view);
            if (confirmView != null) {
                confirmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (confirmClickListener != null) {
                            confirmClickListener.onClick(v);
                        }
                        // Dismisses after the listener has run, and also when no listener was set.
                        StandardDialog.this.dismiss();
                    }
                });
            }
        } else {
            setContentView(R.layout.standard_dialog_new);
        }
        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        secondaryButton = (TextView) findViewById(R.id.btn_secondary);
        primaryButton = (TextView) findViewById(R.id.btn_primary);
        buttonContainer = findViewById(R.id.ll_btn);
        iconView = (ImageView) findViewById(R.id.standard_dialog_icon);
        // Null when the layout lacks ll_extra, which makes setMessageVisible do nothing.
        extraView = findViewById(R.id.ll_extra);
    }

    @Override
    public void setTitleVisible(boolean visible) {
        if (titleView != null) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setMessageVisible(boolean visible) {
        // Toggles the whole ll_extra container rather than messageView, so the message text itself
        // keeps its own visibility.
        if (extraView != null) {
            NullSafeOps.safeSetViewVisibility(extraView, visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setIconVisible(boolean visible) {
        if (iconView != null) {
            // The resource set by setIconResource stays in place while hidden, so showing the icon
            // again brings the same image back.
            NullSafeOps.safeSetImageVisibility(iconView, visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setIconResource(int resId) {
        if (iconView != null) {
            iconView.setImageResource(resId);
        }
    }

    @Override
    public void setPrimaryButtonVisible(boolean visible) {
        // The row logic needs all three views; if any one is missing, the call changes nothing at
        // all.
        if (buttonContainer == null || primaryButton == null || secondaryButton == null) {
            return;
        }
        // Keeps the whole button row shown while either button is visible.
        NullSafeOps.safeSetViewVisibility(buttonContainer,
                (visible || secondaryButton.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        // The row is decided before this button's own visibility changes, from the other button's
        // current state.
        primaryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The other button becomes the only one and gets bg_btn_standard; showing this button
        // again does not restore the earlier background. Example: setPrimaryButtonVisible(false)
        // with the secondary visible leaves the row VISIBLE and gives the secondary that
        // background. A following setSecondaryButtonVisible(false) finds the primary GONE and
        // hides the row.
        if(!visible){
            secondaryButton.setBackgroundResource(R.drawable.bg_btn_standard);
        }
    }

    @Override
    public void setSecondaryButtonVisible(boolean visible) {
        if (buttonContainer == null || primaryButton == null || secondaryButton == null) {
            return;
        }
        // The whole row stays shown while the primary button is still visible.
        NullSafeOps.safeSetViewVisibility(buttonContainer,
                (visible || primaryButton.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        // Order of calls matters: the row visibility above used the primary's state at call time,
        // so hiding the primary later re-evaluates the row only through setPrimaryButtonVisible.
        secondaryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Mirrors the primary case: the primary, now alone, gets bg_btn_standard, which is not
        // undone when the secondary is shown again.
        if(!visible){
            primaryButton.setBackgroundResource(R.drawable.bg_btn_standard);
        }
    }

    @Override
    public void setMessage(CharSequence message, boolean messageAlignCenter) {
        if (messageView != null) {
            NullSafeOps.safeSetText(messageView, message);
            messageView.setGravity(messageAlignCenter ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public void setPrimaryButtonText(CharSequence primaryButtonText) {
        if (primaryButton != null) {
            // Only the button's own visibility changes here. The row container and the other
            // button's background are left untouched, unlike in setPrimaryButtonVisible.
            if (TextUtils.isEmpty(primaryButtonText)) {
                primaryButton.setVisibility(View.GONE);
            } else {
                primaryButton.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(primaryButton,primaryButtonText);
            }
        }
    }

    @Override
    public void setSecondaryButtonText(String secondaryButtonText) {
        if (secondaryButton != null) {
            // Null or empty text hides only this button; the row and the primary button's
            // background stay as they were.
            if (TextUtils.isEmpty(secondaryButtonText)) {
                secondaryButton.setVisibility(View.GONE);
            } else {
                secondaryButton.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(secondaryButton,secondaryButtonText);
            }
        }
    }

    @Override
    public TextView getMessageView() {
        return messageView;
    }

    @Override
    public void setMessageColor(int color) {
        if (messageView != null) {
            messageView.setTextColor(color);
        }
    }

    @Override
    public void setSecondaryClickListener(View.OnClickListener listener) {
        if (secondaryButton != null) {
            // Replaces any earlier listener; neither button dismisses the dialog by itself.
            secondaryButton.setOnClickListener(listener);
        }
    }

    @Override
    public void setPrimaryClickListener(View.OnClickListener listener) {
        if (primaryButton != null) {
            primaryButton.setOnClickListener(listener);
        }
    }

    @Override
    public void setConfirmClickListener(View.OnClickListener listener) {
        this.confirmClickListener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            // Null or empty title hides the view; any other text shows it and sets the text.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(titleView, title);
            }
        }
    }
}
