/*
 * Shows a general second-confirmation dialog with a title, content, and cancel and confirm
 * buttons. Its texts and whether cancel is shown are set on the instance before the view is
 * created. onViewCreated wires both buttons, hides cancel when setShowCancel(false) was called,
 * and hides an empty title. It replaces the content and confirm labels only when the given text is
 * non-empty, and otherwise keeps the layout's text. Cancel only dismisses the dialog; confirm also
 * runs the optional NormalClickCallback.
 */
package com.valdanor.station.uikit.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.uikit.R;

/**
 * <p> Description:通用二次确认弹窗。 </p>
 *
 */
public class NormalConfirmDialog extends StationBaseDialog {
    /**
     * 标题控件
     */
    protected TextView titleView;
    /**
     * 内容控件
     */
    protected TextView contentView;
    /**
     * 取消按钮
     */
    protected TextView cancelButton;
    /**
     * 确认按钮
     */
    protected TextView confirmButton;

    /**
     * These texts are read once in onViewCreated, so changing them after the view exists has no
     * effect.
     */
    String title;
    String content;
    String confirmText;


    /**
     * 是否显示取消
     */
    private boolean showCancel = true;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.dialog_normal_confirm, container, false);
        bindViews(contentView);
        return contentView;
    }

    /**
     * A null or empty title hides the title. A null or empty content or confirm text leaves that
     * view's text from the layout.
     */
    public void setDialogTexts(String title, String content, String confirmText) {
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
    }

    /**
     * 绑定控件
     *
     * @param view 控件布局父布局
     */
    protected void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_dialog_title);
        contentView = view.findViewById(R.id.tv_dialog_content);
        cancelButton = view.findViewById(R.id.tv_dialog_cancel_button);
        confirmButton = view.findViewById(R.id.tv_dialog_confirm_button);
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceSate) {
        super.onViewCreated(view, savedInstanceSate);
        cancelButton.setOnClickListener(this::onCancelClick);
        // Cancel defaults to visible because showCancel starts as true; setShowCancel(false)
        // before the view is created hides it.
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        confirmButton.setOnClickListener(this::onConfirmClick);

        // 有标题时显示标题, 否则隐藏
        if (!TextUtils.isEmpty(title)) {
            SafeCalls.setText(titleView, title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(content)) {
            SafeCalls.setText(contentView, content);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            SafeCalls.setText(confirmButton, confirmText);
        }
    }

    private void onCancelClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    private void onConfirmClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
        if (clickCallback != null) {
            clickCallback.click();
        }
    }

    /**
     * Package-private, so it can be set directly or through the setter. It is read only when
     * confirm is tapped.
     */
    NormalClickCallback clickCallback;
    public void setClickCallback(NormalClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * Has a single abstract method, so a lambda can be passed to setClickCallback.
     */
    public interface NormalClickCallback {
        void click();
    }
}
