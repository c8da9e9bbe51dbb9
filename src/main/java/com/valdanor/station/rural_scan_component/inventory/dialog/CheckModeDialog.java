/*
 * Lets the user pick an inventory check mode, either 10 without shelf details or 20 with shelf and
 * level numbers, and reports the choice through ModeSelectListener. Callers set the preset mode
 * and shelf code, the available modes and the listener before the view is built, because initView
 * reads all of them once. After that, text watchers keep the single shelfCode instance in step
 * with the inputs, and setMode keeps the icons and panels in step with the mode field.
 * onSubmitClick then reads both and always dismisses the dialog.
 */
package com.valdanor.station.rural_scan_component.inventory.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.station.R;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;

/**
 * 盘点模式选择弹窗
 * - 模式 10：无需填写货架
 * - 模式 20：按货架盘点，需填写货架号与层号
 */
public class CheckModeDialog extends StationBaseDialog {
    private ImageView mode10Icon;
    private ImageView mode20Icon;
    private ViewGroup mode10Layout;
    private ViewGroup mode20Layout;
    private ViewGroup shelfPanel;
    private ViewGroup levelPanel;
    private TextView  tipText;
    private EditText shelfInput;
    private EditText levelInput;
    private View      confirmButton;
    private View      closeButton;
    private int       mode;

    /**
     * A single instance for the dialog's whole life. Presets copy into it and typing writes into
     * it, and mode 20 hands this same object to the listener.
     */
    private ShelfCodeEntity shelfCode = new ShelfCodeEntity("", "");
    private ModeSelectListener listener;
    private List<Integer> availableModes;

    /**
     * 预设盘点模式和货架码
     */
    public void presetShelfCode(int mode, ShelfCodeEntity code) {
        // Only takes effect on screen if called before initView, which copies mode and shelfCode
        // into the views once.
        this.mode = mode;
        // A null code leaves the current shelf and level values unchanged.
        if (null != code) {
            shelfCode.shelfNum = code.shelfNum;
            shelfCode.levelNum = code.levelNum;
        }
    }

    public void setListener(ModeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 可用的盘点模式集合（10/20），不在集合中的选项会被隐藏
     */
    public void setAvailableModes(List<Integer> modes) {
        this.availableModes = modes;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.rural_inv_check_mode_select_dialog, container, false);
        rootView.findViewById(R.id.tv_back).setOnClickListener(this::onBackClick);
        closeButton   = rootView.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this::onCloseClick);

        confirmButton = rootView.findViewById(R.id.tv_submit);
        confirmButton.setOnClickListener(this::onSubmitClick);

        mode10Layout = rootView.findViewById(R.id.cl_mode_1);
        mode10Icon = rootView.findViewById(R.id.iv_mode_1);
        mode20Layout = rootView.findViewById(R.id.cl_mode_2);
        mode20Icon = rootView.findViewById(R.id.iv_mode_2);

        shelfPanel = rootView.findViewById(R.id.cl_panel_shelf);
        levelPanel = rootView.findViewById(R.id.cl_panel_level);
        tipText    = rootView.findViewById(R.id.tv_tips);
        shelfInput = rootView.findViewById(R.id.et_shelf_code);
        levelInput = rootView.findViewById(R.id.et_level_code);

        // Fills the inputs with the preset values before the watchers are attached, so this first
        // fill does not go through them.
        shelfInput.setText(shelfCode.shelfNum);
        levelInput.setText(shelfCode.levelNum);

        shelfInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit is written straight back into shelfCode, so onSubmitClick never needs
                // to read the EditTexts.
                shelfCode.shelfNum = editable.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        levelInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                shelfCode.levelNum = editable.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        mode10Layout.setOnClickListener(this::onMode10Click);
        mode20Layout.setOnClickListener(this::onMode20Click);

        // Tapping the shelf panel itself moves focus to the shelf input; the back and close buttons
        // dismiss without notifying the listener.
        shelfPanel.setOnClickListener(v -> shelfInput.requestFocus());
        // When the mode is neither 10 nor 20, such as the default 0 with no preset, setMode
        // changes no view and the panels stay as inflated.
        setMode(mode);
        updateModeVisibility();
        return rootView;
    }

    /**
     * 隐藏不在可用集合中的模式选项
     */
    private void updateModeVisibility() {
        // A null list means no filtering. Options are only hidden here, so a preset mode stays
        // selected even if its option is hidden.
        if (availableModes == null) return;
        if (!availableModes.contains(10)) mode10Layout.setVisibility(View.GONE);
        if (!availableModes.contains(20)) mode20Layout.setVisibility(View.GONE);
    }

    private void onBackClick(View v) {
        dismiss();
    }

    private void onCancelClick(View v) {
        if (listener != null) {
            listener.onModeCancelled();
        }
        dismiss();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onMode10Click(View v) {
        setMode(10);
    }

    private void onMode20Click(View v) {
        setMode(20);
    }

    private void onSubmitClick(View v) {
        // In mode 20 the result depends on shelfCode.isValid(). Any other mode value, including 0,
        // goes to the else branch and is confirmed with a null anchor.
        if (mode == 20) {
            if (shelfCode.isValid()) {
                if (listener != null) {
                    listener.onModeConfirmed(mode, shelfCode);
                }
            } else {
                // An invalid shelf code is reported as a cancellation, and the dialog is still
                // dismissed below.
                if (listener != null) {
                    listener.onModeCancelled();
                }
            }
        } else {
            if (listener != null) {
                listener.onModeConfirmed(mode, null);
            }
        }
        dismiss();
    }

    private void setMode(int newMode) {
        // The mode is stored even for values other than 10 and 20, and onSubmitClick acts on that
        // stored value.
        mode = newMode;
        if (newMode == 10) {
            mode10Icon.setSelected(true);
            mode20Icon.setSelected(false);
            shelfPanel.setVisibility(View.GONE);
            levelPanel.setVisibility(View.GONE);
            tipText.setVisibility(View.VISIBLE);
        } else if (newMode == 20) {
            mode10Icon.setSelected(false);
            mode20Icon.setSelected(true);
            shelfPanel.setVisibility(View.VISIBLE);
            levelPanel.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
        }
    }

    /**
     * In mode 20, onModeConfirmed receives the dialog's own shelfCode object. In other modes it
     * receives null.
     */
    public interface ModeSelectListener {
        void onModeConfirmed(int mode, ShelfCodeEntity anchor);

        void onModeCancelled();
    }
}
