/*
 * Shows a confirm dialog with cancel and confirm buttons, filled from a JSON object given to
 * setDialogData before the view is created. onViewCreated wires both buttons and shows or hides
 * the title depending on the "title" key. It replaces the confirm label only when a "confirm" key
 * exists, and sets the content text from the "content" key. Cancel only dismisses the dialog.
 * Confirm dismisses it and then runs the optional ConfirmClickCallback, so the caller hears about
 * confirm taps but not about cancel.
 */
package com.valdanor.station.uikit.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.uikit.R;

/**
 * <p> Description:带取消和确认按钮的确认弹窗。 </p>
 *
 */
public class ConfirmYxDialog extends StationBaseDialog {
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
     * 数据
     */
    private JsonElement dialogData;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.dialog_confirmxxx, container, false);
        bindViews(contentView);
        return contentView;
    }

    public void setDialogData(JsonElement dialogData) {
        this.dialogData = dialogData;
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


    @Override
    public void onViewCreated(View view, Bundle savedInstanceSate) {
        super.onViewCreated(view, savedInstanceSate);
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);

        // 有标题时显示标题, 否则隐藏
        if (dialogData.getAsJsonObject().get("title") != null) {
            SafeCalls.setText(titleView, dialogData.getAsJsonObject().get("title").getAsString());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Without a "confirm" key, the confirm button keeps the label from the layout.
        if (dialogData.getAsJsonObject().get("confirm") != null) {
            SafeCalls.setText(confirmButton, dialogData.getAsJsonObject().get("confirm").getAsString());
        }
        // "content" must be present, because getAsString is called on the result of get without a
        // null check.
        SafeCalls.setText(contentView, dialogData.getAsJsonObject().get("content").getAsString());


    }

    private void onCancelClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    /**
     * The callback runs only when the tap is not a fast click and a callback has been set.
     */
    private void onConfirmClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            dismiss();
            if (clickCallback != null) {
                clickCallback.click();
            }
        }
    }

    /**
     * The callback is read only when confirm is tapped, so it can be set at any time before that
     * tap.
     */
    ConfirmClickCallback clickCallback;
    public void setClickCallback(ConfirmClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * Has a single abstract method, so callers can pass a lambda.
     */
    public interface ConfirmClickCallback {
        void click();
    }
}
