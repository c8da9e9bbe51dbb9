/*
 * Collects a shelf number and a level number and hands them to a ConfirmListener as a new
 * ShelfCodeEntity. The confirm button starts disabled, and two identical text watchers enable it
 * only while both fields have text. confirmInput checks for empty fields again and also rejects
 * input equal to the shelf passed to setCurrentShelf, showing a toast and keeping the dialog open.
 * Cancel and the title close action send null to the listener before dismissing. onCreateDialog
 * picks the soft input mode by whether the device is a PDA.
 */
package com.valdanor.station.rural_scan_component.move.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

public class ShelfCodeInputDialog extends StationBaseDialog {

    private EditText shelfNumInput;

    private EditText levelNumInput;

    private View cancelButton;

    private View confirmButton;

    /**
     * Optional; when it is null, confirmInput skips the same-shelf check.
     */
    private ShelfCodeEntity currentShelf;

    private ConfirmListener listener;

    public ShelfCodeInputDialog() {
    }

    public void setOnConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setCurrentShelf(ShelfCodeEntity currentShelf) {
        this.currentShelf = currentShelf;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View root = layoutInflater.inflate(R.layout.rural_move_input_shelf_code, viewGroup, false);
        root.findViewById(R.id.tv_base_card_title_action).setOnClickListener(this::onCloseClick);
        cancelButton = root.findViewById(2131362505);
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton = root.findViewById(R.id.btn_confirm_input);
        // Only the watchers below enable the button, and only once both fields hold text.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this::confirmInput);
        shelfNumInput = root.findViewById(R.id.et_shelf_num);
        shelfNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads levelNumInput, which is assigned a few lines below. This runs only on a
                // text change after initView has returned, so both fields are set by then.
                String shelfNum = shelfNumInput.getText().toString();
                String levelNum = levelNumInput.getText().toString();
                // Both fields are checked, not just the edited one. For example, shelf "3" with an
                // empty level leaves confirm disabled.
                if (!TextUtils.isEmpty(shelfNum) && !TextUtils.isEmpty(levelNum)) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        });
        levelNumInput = root.findViewById(R.id.et_level_num);
        levelNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses the same rule as the shelf watcher, so editing either field re-checks both.
                String shelfNum = shelfNumInput.getText().toString();
                String levelNum = levelNumInput.getText().toString();
                if (!TextUtils.isEmpty(shelfNum) && !TextUtils.isEmpty(levelNum)) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        });
        return root;
    }

    /**
     * 点击取消按钮
     */
    private void onCancelClick(View view) {
        cancelInput();
    }

    private void onCloseClick(View view) {
        cancelInput();
    }

    /**
     * 提交输入的货架码
     */
    private void confirmInput(View view) {
        String shelfNum = shelfNumInput.getText().toString();
        String levelNum = levelNumInput.getText().toString();
        // Repeats the watchers' empty check as a guard at submit time.
        if (TextUtils.isEmpty(shelfNum) || TextUtils.isEmpty(levelNum)) {
            ToastUtil.showInActivity(getActivity(), "货架码错误，请仔细核对");
            return;
        }
        // Input is rejected only when both numbers match the current shelf. The same shelf with a
        // different level is accepted.
        if (currentShelf != null && TextUtils.equals(shelfNum, currentShelf.shelfNum)
                && TextUtils.equals(levelNum, currentShelf.levelNum)) {
            // The toast is shown in the dialog's own window. The early return keeps the dialog
            // open so the entry can be edited.
            ToastHelper.showToastInWindow(getActivity(), getDialog().getWindow(), "已设置为当前货架，请勿重复操作");
            return;
        }
        if (listener != null) {
            // The new entity is built from the raw field text, with no trimming.
            listener.onConfirm(new ShelfCodeEntity(shelfNum, levelNum));
        }
        dismiss();
    }

    /**
     * 取消输入
     */
    private void cancelInput() {
        if (listener != null) {
            // Null tells the listener the input was abandoned rather than confirmed.
            listener.onConfirm(null);
        }
        dismiss();
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        // On a PDA the window resizes for the keyboard. On other devices the keyboard is asked to
        // always be visible.
        dialog.getWindow().setSoftInputMode(AppInfo.isPda() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    public interface ConfirmListener {

        void onConfirm(ShelfCodeEntity shelfCodeEntity);
    }
}
