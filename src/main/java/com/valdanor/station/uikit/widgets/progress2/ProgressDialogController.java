/*
 * Shows at most one progress view at a time over a container. show turns a style label into a
 * ProgressStyle. showStyled checks the container type, creates the dialog class by reflection,
 * attaches it and starts loading. dismiss stops the dialog and clears the slot so a new one can be
 * shown.
 */
package com.valdanor.station.uikit.widgets.progress2;

import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.valdanor.pinduoduo.basekit.log.LogUtils;

public class ProgressDialogController {

    private BaseProgressDialog currentDialog;

    public void show(@NonNull View containerView, String tips, boolean lock, String... style) {
        // Only the first extra argument is read; a missing style and an unknown label both end up
        // as TRANSPARENT.
        String styleString = (style != null && style.length > 0) ? style[0] : ProgressStyle.TRANSPARENT.label;
        ProgressStyle progressStyle = ProgressStyle.fromLabel(styleString);
        showStyled(containerView, tips, progressStyle, lock);
    }

    public void showStyled(@NonNull View containerView, String tips, ProgressStyle style, boolean lock) {
        if (currentDialog != null) {
            // 已经显示了，什么都不做
            return;
        }
        if (style == null) {
            style = ProgressStyle.TRANSPARENT;
        }

        if (containerView == null || containerView.getContext() == null) {
            return;
        }

        // Containers of any other type are logged and nothing is shown.
        if (!(containerView instanceof FrameLayout || containerView instanceof RelativeLayout || containerView instanceof ConstraintLayout)) {
            LogUtils.e("container view should be FrameLayout");
            return;
        }
        // ScrollView extends FrameLayout, so it passes the check above and is rejected here.
        if (containerView instanceof ScrollView) {
            LogUtils.e("container view should not be ScrollView");
            return;
        }

        // currentDialog is set as soon as the dialog exists, so later show calls return early
        // until dismiss.
        BaseProgressDialog dialog = currentDialog = createDialog(style.viewClass, (ViewGroup) containerView, tips);

        // lock makes the root clickable, so taps are consumed there instead of reaching the views
        // below.
        if (lock && dialog.rootView != null) {
            dialog.rootView.setClickable(true);
        }

        currentDialog.startLoading();
    }

    private BaseProgressDialog createDialog(Class<? extends BaseProgressDialog> dialogClassClass, ViewGroup container, String tips) {
        BaseProgressDialog dialog;
        try {
            // newInstance needs a public no-argument constructor; any failure falls back to
            // ProgressDialog.
            dialog = dialogClassClass.newInstance();
        } catch (Exception e) {
            // 不应该发生的Case
            dialog = new ProgressDialog();
        }
        dialog.attach(container, tips);
        return dialog;
    }

    public void dismiss() {
        if (currentDialog != null) {
            currentDialog.stopLoading();
            currentDialog = null;
        }
    }

}
