/*
 * Shows a dialog with only a confirm button, filled from a JSON object passed in through
 * setDialogData. initView inflates the layout and binds the views into the fields. onViewCreated
 * then reads the JSON: a "title" key shows the title and a missing one hides it, and "content"
 * sets the body text. setDialogData must be called before the view is created, because
 * onViewCreated reads the data without a null check.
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
 * <p>
 * 新版通用弹窗
 * 只包含确认按钮
 */
public class ConfirmOnlyDialog extends StationBaseDialog {
    /**
     * 标题控件
     */
    protected TextView titleView;
    /**
     * 内容控件
     */
    protected TextView contentView;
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
        View contentView = inflater.inflate(R.layout.dialog_confirmyyy, container, false);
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
        confirmButton = view.findViewById(R.id.tv_dialog_confirm_button);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceSate) {
        super.onViewCreated(view, savedInstanceSate);
        confirmButton.setOnClickListener(this::onConfirmClick);
        // 有标题时显示标题, 否则隐藏
        if (dialogData.getAsJsonObject().get("title") != null) {
            SafeCalls.setText(titleView, dialogData.getAsJsonObject().get("title").getAsString());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // The "content" key is required: get returns null for a missing key, and calling
        // getAsString on that throws.
        SafeCalls.setText(contentView, dialogData.getAsJsonObject().get("content").getAsString());

    }

    private void onConfirmClick(View v) {
        // A tap that FastClickChecker.isFastClick() reports as fast is ignored, and the dialog
        // stays open.
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }
}
