/*
 * Shows a full-screen dialog fragment filled from an InsurancePopupInfo, which must be given
 * through setDialogInfo before the view is created because content is filled once, in
 * onCreateView. The view has an optional background image, an optional cancel text and a confirm
 * text. A throttled close image dismisses the dialog. The cancel text only reports onCancel to the
 * listener and leaves dismissal to it. Confirm opens confirmSchema, reports onConfirm and
 * dismisses, or acts as cancel when no schema is set; show removes this fragment first and logs
 * rather than throws on failure.
 */
package com.valdanor.station.personal;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.personal.InsurancePopupEntity.InsurancePopupWrapper.InsurancePopupInfo;

public class SubmitDialog extends DialogFragment {

    protected ImageView closeButton;
    private ImageView imageView;
    private TextView confirmText;
    private TextView titleText;
    /**
     * Read at view creation for the content and again at click time for the confirm schema. When
     * it is null, the layout keeps its defaults and confirm acts as cancel.
     */
    private InsurancePopupInfo dialogInfo;


    /**
     * The listener is optional. Without one, cancel does nothing, while confirm still navigates
     * and dismisses.
     */
    public interface SubmitListener {
        void onCancel();
        void onConfirm();
    }

    private SubmitListener listener;

    /**
     * Called from bindViews after inflation, so getDialog() must be non-null by then. Sets the
     * window to fill the screen, centered, with no dimming and a transparent background.
     */
    private void applyWindowStyle() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0.0f;
            params.gravity = Gravity.CENTER;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(params);
        }
    }

    private void bindViews(View view) {
        imageView = view.findViewById(R.id.iv_content);
        titleText = view.findViewById(R.id.tv_title);
        confirmText = view.findViewById(R.id.tv_des_primary);
        closeButton = view.findViewById(R.id.iv_close);

        closeButton.setOnClickListener(this::onCloseClicked);
        // The view held in titleText works as the cancel button, and its text comes from
        // cancelText.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClicked();
            }
        });

        // Content is filled before the window is styled, and both run once per view creation.
        fillContent(dialogInfo);
        applyWindowStyle();
    }

    private void fillContent(InsurancePopupInfo dialogInfo) {
        if (dialogInfo == null) {
            return;
        }
        // The image is shown and loaded with Glide only when backgroundImageAppUrl is non-empty;
        // otherwise it is hidden.
        if (!TextUtils.isEmpty(dialogInfo.backgroundImageAppUrl)) {
            NullSafeOps.safeSetImageVisibility(imageView, View.VISIBLE);
            GlideUtils.with(imageView.getContext()).load(dialogInfo.backgroundImageAppUrl).into(imageView);
        } else {
            NullSafeOps.safeSetImageVisibility(imageView, View.GONE);
        }


        // Without cancel text, the cancel view is hidden and the confirm view gets a 20dp left
        // margin, converted to pixels. The cast requires the confirm view to sit in a
        // ConstraintLayout.
        if (TextUtils.isEmpty(dialogInfo.cancelText)) {
            titleText.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) confirmText.getLayoutParams();
            layoutParams.leftMargin = ScreenUtil.dip2px(20);
            confirmText.setLayoutParams(layoutParams);
        } else {
            titleText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(titleText, dialogInfo.cancelText);
        }

        // The confirm text is set even when it is empty.
        NullSafeOps.safeSetText(confirmText, dialogInfo.confirmText);
    }

    private void onCloseClicked(View view) {
        if (!ClickThrottle.isThrottled()) {
            // dismissAllowingStateLoss lets a close tap after state saving proceed without
            // throwing.
            this.dismissAllowingStateLoss();
        }
    }

    public void setListener(SubmitListener listener) {
        this.listener = listener;
    }

    public void onCancelClicked() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void onConfirmClicked() {
        // A null dialogInfo or an empty confirmSchema makes confirm act as cancel, without
        // dismissing. Otherwise navigation runs first, then onConfirm, then dismiss().
        String url = dialogInfo == null ? "" : dialogInfo.confirmSchema;
        if (!TextUtils.isEmpty(url)) {
            RouteNavigator.getInstance().navigateByUrl(this.getContext(), url);
            if (listener != null) {
                listener.onConfirm();
            }
            dismiss();
        } else {
            onCancelClicked();
        }
    }

    /**
     * Calling this after the view exists changes only which URL confirm opens, not the text or
     * image shown.
     */
    public void setDialogInfo(InsurancePopupInfo dialogInfo) {
        this.dialogInfo = dialogInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PatchResult patchResult = EfixPatchProxy.invoke4(inflater, container, savedInstanceState, this, 804);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            // 隐藏标题
            if (dialogWindow != null) {
                dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
                // The window is also sized to match its parent here. applyWindowStyle later
                // repeats the sizes and adds zero dimming and centering.
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        // bindViews needs iv_content, tv_title, tv_des_primary and iv_close to exist in this
        // layout.
        View view = inflater.inflate(R.layout.submit_dialog_config, container);
        bindViews(view);
        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // A removal of this fragment is committed before showing it. Any exception from either
            // step is printed, logged with the tag, and swallowed.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
            PLog.e("DialogViewHome", tag + " " + NullSafeOps.safeExceptionMessage(e));
        }
    }
}
