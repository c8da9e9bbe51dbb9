/*
 * A notice dialog that shows a title, an image loaded from a URL and a confirm button, plus a
 * close button. setData stores the texts and URL before display. initView inflates the layout and
 * finds the views, and onViewCreated wires the clicks, applies any non-empty texts over the layout
 * defaults and starts the image load into iconView. Confirm lets ImageDialogListener decide
 * whether the dialog closes, while the close button always dismisses and then notifies.
 */
package com.valdanor.station.uikit.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;

public class StandardImageDialog extends StationBaseDialog {
    /**
     * Package-private; read at click time, so it can be replaced at any point before a tap.
     */
    ImageDialogListener listener;
    protected TextView confirmButton;
    protected TextView titleView;
    protected ImageView iconView;
    protected View cancelButton;
    private String imageUrl;
    private String confirmText;
    private String titleText;
    private boolean cancelable;

    public StandardImageDialog() {
        if (EfixPatchProxy.proxyNoArgs(this, 2902).intercepted) {
            return;
        }
        cancelable = true;
    }

    /**
     * Dismisses first, then calls onCancel; dismissAllowingStateLoss avoids the exception a normal
     * dismiss throws after the host's state is saved.
     */
    private void onCancelClick(View view) {
        if (!ClickThrottle.isThrottled()) {
            dismissAllowingStateLoss();
            ImageDialogListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onCancel();
            }
        }
    }

    /**
     * The listener's return value decides dismissal: true closes the dialog, false keeps it open,
     * and with no listener the dialog always closes.
     */
    private void onConfirmClick(View view) {
        if (!ClickThrottle.isThrottled()) {
            ImageDialogListener currentListener = listener;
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
     * Values are read in onViewCreated, so they must be set before the view is created.
     */
    public void setData(String title, String confirm, String url) {
        this.titleText = title;
        this.confirmText = confirm;
        this.imageUrl = url;
    }

    public void initViews(View view) {
        this.titleView = (TextView) view.findViewById(R.id.tv_notice_title);
        this.iconView = (ImageView) view.findViewById(R.id.iv_icon);
        this.confirmButton = (TextView) view.findViewById(R.id.tv_notice_confirm);
        this.cancelButton = view.findViewById(R.id.btn_close);
    }

    public void setListener(ImageDialogListener imageDialogListener) {
        this.listener = imageDialogListener;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View rootView = layoutInflater.inflate(R.layout.light_notice_dialog, viewGroup, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        if (EfixPatchProxy.proxyTwoArgs(view, bundle, this, 2904).intercepted) {
            return;
        }
        super.onViewCreated(view, bundle);
        this.confirmButton.setOnClickListener(v -> this.onConfirmClick(v));
        this.cancelButton.setOnClickListener(v -> this.onCancelClick(v));
        // Empty or null texts leave the text from the layout in place instead of blanking it.
        if (!TextUtils.isEmpty(this.confirmText)) {
            NullSafeOps.safeSetText(this.confirmButton, this.confirmText);
        }
        if (!TextUtils.isEmpty(this.titleText)) {
            NullSafeOps.safeSetText(this.titleView, this.titleText);
        }

        // The load starts with whatever imageUrl holds when the view is created.
        GlideUtils.with(getContext())
                .load(imageUrl)
                .into(iconView);
    }

    /**
     * onConfirm must be implemented and returns whether to close; onCancel defaults to doing
     * nothing.
     */
    public interface ImageDialogListener {
        boolean onConfirm();

        default void onCancel() {
        }
    }
}
