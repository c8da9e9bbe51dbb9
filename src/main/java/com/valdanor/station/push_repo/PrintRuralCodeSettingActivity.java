/*
 * Lets the operator view and change the default mode for parcels not yet inbound, which the print
 * page turns into its auto_inbound parameter. Two panels share one screen: a default panel that
 * shows the current mode, and a mode panel with two mutually exclusive options. The panels are
 * switched by visibility and tracked by inModePage. The choice is held in selectedMode and written
 * to RuralPrintSettings only on save, after which the label updates and the default panel returns.
 */
package com.valdanor.station.push_repo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.toast.ToastUtil;

/**
 * 打印村码默认设置页面
 */
public class PrintRuralCodeSettingActivity extends BaseStationActivity implements View.OnClickListener {
    private ViewGroup defaultPage;
    private ViewGroup modePage;
    private View backButton;
    private TextView modeText;
    private ViewGroup onlyPrintOption;
    private View onlyPrintCheck;
    private ViewGroup inboundPrintOption;
    private View inboundPrintCheck;
    private View saveButton;
    /**
     * True while the mode panel is showing; a back press and the back button then return to the
     * default panel instead of closing the page.
     */
    private boolean inModePage = false;
    /**
     * Seeded from the stored mode in initViews, changed by the option clicks and persisted only by
     * the save button.
     */
    private static int selectedMode;

    @Override
    public void initViews() {
        backButton = findViewById(2131362718);
        backButton.setOnClickListener(this);
        defaultPage = findViewById(2131363242);
        modePage = findViewById(2131363245);
        defaultPage.setOnClickListener(this);
        modeText = findViewById(2131362129);
        onlyPrintCheck = findViewById(2131362600);
        inboundPrintCheck = findViewById(2131362601);
        // A stored mode other than 1 or 2 selects neither option and leaves the mode label with
        // its layout text.
        onlyPrintCheck.setSelected(RuralPrintSettings.getPrintRuralCodeMode() == 1);
        inboundPrintCheck.setSelected(RuralPrintSettings.getPrintRuralCodeMode() == 2);
        onlyPrintOption = findViewById(2131363243);
        inboundPrintOption = findViewById(2131363244);
        saveButton = findViewById(2131361970);
        onlyPrintOption.setOnClickListener(this);
        inboundPrintOption.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        selectedMode = RuralPrintSettings.getPrintRuralCodeMode();
        switch (selectedMode) {
            case 1:
                NullSafeOps.safeSetText(modeText, "仅打印村码");
                break;
            case 2:
                NullSafeOps.safeSetText(modeText, "入库且打印村码");
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.print_rural_code_setting;
    }

    /**
     * Shows the default panel again and clears inModePage; used by back handling and after a save.
     */
    private void scheduleAppBackground() {
        defaultPage.setVisibility(View.VISIBLE);
        modePage.setVisibility(View.GONE);
        inModePage = false;
    }

    @Override
    public void onBackPressed() {
        if (inModePage) {
            scheduleAppBackground();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == 2131362718) {
            if (inModePage) {
                scheduleAppBackground();
            } else {
                onBackPressed();
            }
        } else if (id == 2131363242) {
            defaultPage.setVisibility(View.GONE);
            modePage.setVisibility(View.VISIBLE);
            inModePage = true;
        } else if (id == 2131363243) {
            onlyPrintCheck.setSelected(true);
            if (inboundPrintCheck.isSelected()) {
                inboundPrintCheck.setSelected(false);
            }
            selectedMode = 1;
        } else if (id == 2131363244) {
            inboundPrintCheck.setSelected(true);
            if (onlyPrintCheck.isSelected()) {
                onlyPrintCheck.setSelected(false);
            }
            selectedMode = 2;
        } else if (id == 2131361970) {
            // Save needs one option checked. With a stored mode outside 1 and 2 and no option
            // tapped, it only shows a prompt.
            if (!onlyPrintCheck.isSelected() && !inboundPrintCheck.isSelected()) {
                ToastUtil.showInActivity(this, "请选择未入库包裹默认设置");
                return;
            }
            RuralPrintSettings.setPrintRuralCodeMode(selectedMode);
            if (selectedMode == 1) {
                NullSafeOps.safeSetText(modeText, "仅打印村码");
            } else if (selectedMode == 2) {
                NullSafeOps.safeSetText(modeText, "入库且打印村码");
            }
            ToastUtil.showInActivity(this, "保存成功");
            scheduleAppBackground();
        }
    }
}
