/*
 * Image-style dialog built on StandardDialogBase. The constructor inflates
 * R.layout.standard_image_dialog and looks up an image view, a text view, an action view and a
 * close view. The base class's message, primary-button and confirm setters are mapped onto those
 * views: titleView holds the message, and the action view acts as the primary button. The confirm
 * listener runs from the close view before the dialog is dismissed.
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

/**
 * @desc: 统一弹窗样式（图片样式）
 */
public class StandardImageDialog2 extends StandardDialogBase {

    private Context context;
    private ImageView imageView;
    private TextView titleView;
    private TextView actionView;
    private View closeButton;
    /**
     * Set through setConfirmClickListener and run by the close view's click handler before
     * dismissal; may stay null.
     */
    private View.OnClickListener closeListener;

    public StandardImageDialog2(Context context, int themeResId) {
        super(context, themeResId);
        initViews(context);
    }

    /**
     * Runs once from the constructor. The view fields it fills are read by the setters, and each
     * setter skips its work when a lookup returned null.
     */
    private void initViews(Context context) {
        this.context = context;
        setContentView(R.layout.standard_image_dialog);
        imageView = findViewById(2131362535);
        titleView = findViewById(2131362104);
        actionView = findViewById(2131362162);
        closeButton = findViewById(2131362076);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener runs first, so it sees the dialog still showing; dismiss
                    // follows whether or not a listener was set.
                    if (closeListener != null) {
                        closeListener.onClick(view);
                    }
                    dismiss();
                }
            });
        }
    }

    @Override
    public void setTitleVisible(boolean visible) {

    }

    /**
     * The message lives in titleView, so hiding the message hides that view.
     */
    @Override
    public void setMessageVisible(boolean visible) {
        if (titleView != null) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {

    }

    @Override
    public void setIconVisible(boolean visible) {

    }

    @Override
    public void setIconResource(int resourceId) {

    }

    @Override
    public void setPrimaryButtonVisible(boolean visible) {
        if (actionView != null) {
            actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setSecondaryButtonVisible(boolean visible) {

    }

    @Override
    public void setMessage(CharSequence message, boolean follow) {
        if (titleView != null) {
            NullSafeOps.safeSetText(titleView, message);
            // follow true centres the text; false aligns it left while keeping it vertically
            // centred.
            titleView.setGravity(follow ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public void setPrimaryButtonText(CharSequence buttonText) {
        if (actionView != null) {
            // Empty or null text hides the action view, e.g. "" gives GONE. Any other text shows
            // the view and sets its label, which overrides an earlier
            // setPrimaryButtonVisible(false).
            if (TextUtils.isEmpty(buttonText)) {
                actionView.setVisibility(View.GONE);
            } else {
                actionView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(actionView, buttonText);
            }
        }
    }

    @Override
    public void setSecondaryButtonText(String buttonText) {

    }

    @Override
    public TextView getMessageView() {
        return titleView;
    }

    @Override
    public void setMessageColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    @Override
    public void setSecondaryClickListener(View.OnClickListener listener) {

    }

    @Override
    public void setPrimaryClickListener(View.OnClickListener listener) {
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    @Override
    public void setConfirmClickListener(View.OnClickListener listener) {
        // The confirm action is bound to the close view, not the action view; the action view
        // takes setPrimaryClickListener.
        this.closeListener = listener;
    }

    @Override
    public void setLayoutStyle(int layoutId) {
        // After the base class handles the id, the same id is also given to the image view as its
        // drawable resource.
        super.setLayoutStyle(layoutId);
        if (imageView != null) {
            imageView.setImageResource(layoutId);
        }
    }
}
