/*
 * Edits the print-template settings for one shipment and prints a test label on a Bluetooth
 * printer. initViews binds the widgets and listeners, then loadTemplateInfo posts the ship_id
 * (read from the launching intent by handleIntent) and stores the returned data in printerInfo,
 * which refreshViews copies into the toggles, radio group and seek bars. Every listener writes the
 * user's edit straight back into that same printerInfo object, so saveTemplate and printTestLabel
 * send whatever the user has changed. A test print reuses the open socket when
 * PrinterSocketManager reports a connected device; otherwise PrinterListDialog is shown, and the
 * chosen printer comes back through onPrinterSelected.
 */
package com.valdanor.station.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.dialog.OnPrinterSelectedListener;
import com.valdanor.station.printer.dialog.PrinterListDialog;
import com.valdanor.station.printer.enitiy.PrinterInfoResponse;
import com.valdanor.station.printer.enitiy.PrinterTestResponse;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

/**
 * Each method body except getLayoutId first calls EfixPatchProxy with its own number; when the
 * result is intercepted, the method returns at once and none of its own code runs.
 */
public class PrinterSettingActivity extends BaseStationActivity implements OnPrinterSelectedListener {

    private RadioGroup templateGroup;
    private ImageView reverseToggle;
    private ImageView logoToggle;
    private ImageView offsetToggle;
    private TextView reverseStatus;
    private TextView logoStatus;
    private TextView offsetStatus;
    private RelativeLayout horizontalOffsetLayout;
    private RelativeLayout verticalOffsetLayout;
    /**
     * Settings object shared by all handlers and both requests. It is null until loadTemplateInfo
     * succeeds, and while it is null the toggles, radio group and seek bars change only the
     * widgets.
     */
    PrinterInfoResponse.PrinterInfoData printerInfo;
    private TextView horizontalOffsetText;
    private TextView verticalOffsetText;
    private SeekBar horizontalSeekBar;
    private SeekBar verticalSeekBar;
    private PrinterListDialog printerListDialog;
    /**
     * Set only by handleIntent. loadTemplateInfo, saveTemplate and printTestLabel all send it, so
     * it must be set before those requests go out.
     */
    String shipId;

    /**
     * Copies printerInfo into the widgets. A print_template of 1 checks R.id.vd; any other value,
     * or no info at all, checks R.id.ve. RadioGroup.check notifies onTemplateChanged when the
     * selection changes, so printerInfo's template can be rewritten to 1 or 3 here.
     */
    private void refreshViews() {
        if (EfixPatchProxy.proxyNoArgs(this, 1192).intercepted) {
            return;
        }
        if (printerInfo != null && printerInfo.getPrint_template() == 1) {
            templateGroup.check(R.id.vd);
        } else {
            templateGroup.check(R.id.ve);
        }

        // A flag counts as on only when it equals 1; any other value shows the toggle unselected
        // with the off label.
        if(printerInfo!= null) {
            reverseToggle.setSelected(printerInfo.getPrint_reverse() == 1);
            NullSafeOps.safeSetText(reverseStatus, printerInfo.getPrint_reverse() == 1 ? "开启" : "关闭");
            logoToggle.setSelected(printerInfo.getPrint_logo() == 1);
            NullSafeOps.safeSetText(logoStatus, printerInfo.getPrint_logo() == 1 ? "开启" : "关闭");
            offsetToggle.setSelected(printerInfo.getCustom_offset() == 1);
            NullSafeOps.safeSetText(offsetStatus, printerInfo.getCustom_offset() == 1 ? "开启" : "关闭");
        }

        // The offset rows are hidden only when info exists and custom_offset is not 1; with no
        // info loaded they stay visible.
        if (printerInfo != null && printerInfo.getCustom_offset() != 1) {
            horizontalOffsetLayout.setVisibility(View.GONE);
            verticalOffsetLayout.setVisibility(View.GONE);
        } else {
            horizontalOffsetLayout.setVisibility(View.VISIBLE);
            verticalOffsetLayout.setVisibility(View.VISIBLE);
        }

        if(printerInfo!= null){
            NullSafeOps.safeSetText(horizontalOffsetText, String.valueOf(printerInfo.getHorizontal_offset()) + "mm");
            NullSafeOps.safeSetText(verticalOffsetText, String.valueOf(printerInfo.getVertical_offset()) + "mm");
            // Progress is offset plus 30, so an offset of -5mm becomes progress 25. A changed
            // progress fires the seek bar listener, which writes the same value back into
            // printerInfo and the label.
            horizontalSeekBar.setProgress(printerInfo.getHorizontal_offset() + 30);
            verticalSeekBar.setProgress(printerInfo.getVertical_offset() + 30);
        }
    }

    /**
     * Posts ship_id to load the saved template. Only a non-null response with success set replaces
     * printerInfo and redraws; a failure or unsuccessful reply leaves the current info and widgets
     * as they are.
     */
    private void loadTemplateInfo() {
        if (EfixPatchProxy.proxyNoArgs(this, 1235).intercepted) {
            return;
        }
        HashMap<String, Object> param = new HashMap<>();
        NullSafeOps.safeMapPut(param, "ship_id", shipId);

        RequestUtil.postJsonMap("/api/logistics_roubaix/waybill/print/template/info", "",
            param, new JsonCallback<PrinterInfoResponse>() {
                @Override
                public void onFailure(final int errorCode, String s1) {

                }

                @Override
                public void onSuccess(final int httpStatusCode, final PrinterInfoResponse r) {

                    if (r != null && r.success) {
                        printerInfo = r.data;
                        refreshViews();
                    }
                }
            });
    }

    /**
     * Stamps the current shipId onto printerInfo and posts the whole object as JSON, including
     * every toggle and offset edit made since loading.
     */
    private void saveTemplate() {
        if (EfixPatchProxy.proxyNoArgs(this, 1240).intercepted) {
            return;
        }
        if (printerInfo != null) {
            printerInfo.setShipId(shipId);
        }

        RequestUtil.postRaw("/api/logistics_roubaix/waybill/print_template/set", "",
            JsonUtil.toJson(printerInfo), new JsonCallback<PrinterTestResponse>() {
                @Override
                public void onFailure(int errorCode, String s1) {

                }

                @Override
                public void onSuccess(int httpStatusCode, PrinterTestResponse response) {
                    if (response != null && response.success) {
                        ToastUtil.showInActivity(PrinterSettingActivity.this, "保存成功");
                        // On success, the page closes on the UI thread 1500 ms after the toast is
                        // shown; a failed or unsuccessful save keeps the page open.
                        ThreadPool.getInstance()
                            .uiTaskDelay(ThreadBiz.Tool, "PrinterSettingActivity#savePrinterInfo", () -> closePage(), 1500);
                    }
                }


                private void closePage() {
                    finish();
                }
            });

    }

    /**
     * Prints directly only when the manager reports a connection and also returns a device; the
     * device's name is sent as the printer name. Every other case falls through to the printer
     * picker.
     */
    private void onPrintLabelClick() {
        if (EfixPatchProxy.proxyNoArgs(this, 1243).intercepted) {
            return;
        }

        Logger.i("PrinterSettingActivity", "tv_print_label click");
        // 判断链接，然后打印测试标签，
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.i("PrinterSettingActivity", "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
            if (bluetoothDevice != null) {
                Logger.i("PrinterSettingActivity", "bluetoothDevice != null");
                printTestLabel(bluetoothDevice.getName());
                return;
            }
        }

        Logger.i("PrinterSettingActivity", "show print dialog");
        // 走到这里说明蓝牙连接不上
        if (printerListDialog == null) {
            printerListDialog = new PrinterListDialog();
            printerListDialog.setPrinterSelectedListener(this);
        }
        FragmentManager fragmentManager = PrinterSettingActivity.this.getSupportFragmentManager();
        // When there is no fragment manager, no dialog is shown and nothing else happens.
        if (fragmentManager != null) {
            Logger.i("PrinterSettingActivity", "printerListDialog.show");
            printerListDialog.show(fragmentManager, null);
        }
    }

    /**
     * Stamps the printer name and shipId onto printerInfo and asks the server for the test-label
     * instructions, then writes them to the printer socket.
     */
    private void printTestLabel(String printerName) {
        if (EfixPatchProxy.proxyOneArg(printerName, this, 1247).intercepted) {
            return;
        }
        if (printerInfo != null) {
            printerInfo.setPrinter_name(printerName);
            printerInfo.setShipId(shipId);
        }

        RequestUtil.postRaw("/api/logistics_roubaix/print/test", "",
            JsonUtil.toJson(printerInfo), new JsonCallback<PrinterTestResponse>() {
                @Override
                public void onFailure(int errorCode, String s1) {
                    // A transport failure shows a fixed failure toast and writes nothing to the
                    // printer.
                    ToastUtil.showInActivity(PrinterSettingActivity.this, "打印失败");
                }

                @Override
                public void onSuccess(int httpStatusCode, PrinterTestResponse response) {
                    // A null response shows a fixed fallback message; an unsuccessful one shows
                    // the server's errorMsg.
                    if (response == null || !response.success) {
                        ToastUtil.showInActivity(PrinterSettingActivity.this,
                            response == null ? "不支持的模板" : response.errorMsg);
                    } else {
                        // A null at any step, whether data or print_instruct, yields an empty
                        // string, so writeHex always receives a non-null string.
                        String instruct_string = ConsumerUtil.CollectionOptional.of(response)
                            .map(testResponse -> testResponse.data)
                            .map(testData -> testData.print_instruct)
                            .orElse("");

                        // The socket write runs on the I/O pool, not on the thread that runs this
                        // callback.
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterSettingActivity#doPrint", () -> writeInstruct(instruct_string));
                    }
                }


                // Takes the manager's socket at write time, not at request time, so a socket
                // replaced in between is the one used.
                private void writeInstruct(String instruct_string) {
                    PrinterChannel printerChannel = PrinterChannel
                            .create(PrinterSocketManager.getInstance().getSocket());
                    printerChannel.writeHex(instruct_string);
                }
            });
    }

    /**
     * Maps R.id.vd to template 1 and R.id.ve to template 3; any other id leaves the template
     * unchanged. Nothing is stored when no info is loaded.
     */
    private void onTemplateChanged(RadioGroup group, final int checkedId) {
        if (EfixPatchProxy.proxyTwoArgs(group, checkedId, this, 1255).intercepted) {
            return;
        }
        if (printerInfo == null) {
            return;
        }

        if (checkedId == R.id.vd) {
            printerInfo.setPrint_template(1);
        } else if (checkedId == R.id.ve) {
            printerInfo.setPrint_template(3);
        }
    }

    private void onOffsetToggleClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 1260).intercepted) {
            return;
        }
        // The new state is the inverse of the current selection: 1 when turning on, 0 when turning
        // off.
        final int newStatus = !offsetToggle.isSelected() ? 1 : 0;

        offsetToggle.setSelected(newStatus != 0);
        if (printerInfo != null) {
            printerInfo.setCustom_offset(newStatus);
        }
        NullSafeOps.safeSetText(offsetStatus, newStatus != 0 ? "开启" : "关闭");

        // Only this toggle shows or hides the offset rows. The stored offsets stay unchanged
        // either way and are still sent on save.
        if (newStatus == 0) {
            horizontalOffsetLayout.setVisibility(View.GONE);
            verticalOffsetLayout.setVisibility(View.GONE);
        } else {
            horizontalOffsetLayout.setVisibility(View.VISIBLE);
            verticalOffsetLayout.setVisibility(View.VISIBLE);
        }

    }

    private void onLogoToggleClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 1267).intercepted) {
            return;
        }
        // Same inversion as the offset toggle; the widget and label update even when printerInfo
        // is null.
        final int newStatus = !logoToggle.isSelected() ? 1 : 0;

        logoToggle.setSelected(newStatus != 0);
        if (printerInfo != null) {
            printerInfo.setPrint_logo(newStatus);
        }
        NullSafeOps.safeSetText(logoStatus, newStatus != 0 ? "开启" : "关闭");

    }

    private void onReverseToggleClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 1273).intercepted) {
            return;
        }
        // Same inversion; the widget and label change even when no info is loaded.
        final int newStatus = !reverseToggle.isSelected() ? 1 : 0;

        reverseToggle.setSelected(newStatus != 0);
        if (printerInfo != null) {
            printerInfo.setPrint_reverse(newStatus);
        }
        NullSafeOps.safeSetText(reverseStatus, newStatus != 0 ? "开启" : "关闭");

    }

    private void onSaveClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 1277).intercepted) {
            return;
        }
        saveTemplate();
    }

    private void onPrintClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 1283).intercepted) {
            return;
        }
        // Shares the connected-or-pick-a-printer path with every other test-print entry.
        onPrintLabelClick();
    }

    private void onBackClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 1289).intercepted) {
            return;
        }
        finish();
    }

    /**
     * Binds the widgets and attaches every listener before loadTemplateInfo runs, so the
     * setProgress and check calls in refreshViews reach the listeners.
     */
    @Override
    public void initViews() {

        if (EfixPatchProxy.proxyNoArgs(this, 1158).intercepted) {
            return;
        }

        horizontalSeekBar = findViewById(R.id.cj);
        verticalSeekBar = findViewById(R.id.jw);
        horizontalOffsetText = findViewById(R.id.g6);
        verticalOffsetText = findViewById(R.id.jx);
        // Shows -30mm before any data arrives, the value a progress of 0 maps to.
        NullSafeOps.safeSetText(horizontalOffsetText, String.valueOf(-30) + "mm");
        NullSafeOps.safeSetText(verticalOffsetText, String.valueOf(-30) + "mm");

        NullSafeOps.safeSetText((TextView) findViewById(R.id.co), "打印模板设置");

        findViewById(R.id.cn).setOnClickListener(this::onBackClick);
        reverseToggle = findViewById(R.id.la);
        logoToggle = findViewById(R.id.eu);
        offsetToggle = findViewById(R.id.kk);

        horizontalOffsetLayout = findViewById(R.id.jy);
        verticalOffsetLayout = findViewById(R.id.jz);

        reverseStatus = findViewById(R.id.lb);
        logoStatus = findViewById(R.id.ey);
        offsetStatus = findViewById(R.id.kl);

        findViewById(R.id.ku).setOnClickListener(this::onPrintClick);
        findViewById(R.id.kt).setOnClickListener(this::onSaveClick);
        reverseToggle.setOnClickListener(this::onReverseToggleClick);
        logoToggle.setOnClickListener(this::onLogoToggleClick);
        offsetToggle.setOnClickListener(this::onOffsetToggleClick);

        templateGroup = findViewById(R.id.k7);
        templateGroup.setOnCheckedChangeListener(this::onTemplateChanged);

        horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps to millimetres as progress minus 30; for example, progress 45
                // gives 15mm. Dragging, and setProgress in refreshViews, both end up here.
                int value = progress - 30;
                if (printerInfo != null) {
                    printerInfo.setHorizontal_offset(value);
                }
                NullSafeOps.safeSetText(horizontalOffsetText, String.valueOf(value) + "mm");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as the horizontal bar; the label is updated even when printerInfo
                // is null.
                int value = progress - 30;
                NullSafeOps.safeSetText(verticalOffsetText, String.valueOf(value) + "mm");
                if (printerInfo != null) {
                    printerInfo.setVertical_offset(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Runs last, so the response finds every view and listener already in place.
        loadTemplateInfo();

    }

    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.proxyOneArg(intent, this, 1200).intercepted) {
            return;
        }
        // A null intent leaves shipId unchanged.
        if (intent == null) {
            return;
        }

        // Missing extras give null, which is then sent as the ship_id.
        shipId = intent.getStringExtra("ship_id");
    }

    @Override
    public int getLayoutId() {
        return R.layout.print_fragment_setting;
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.proxyNoArgs(this, 1197).intercepted) {
            return;
        }
        super.onDestroy();
    }

    /**
     * Callback from PrinterListDialog; the chosen device's printer name goes to the same test
     * print used for a connected printer.
     */
    @Override
    public void onPrinterSelected(PrinterDevice printerDevice) {
        if (EfixPatchProxy.proxyOneArg(printerDevice, this, 1252).intercepted) {
            return;
        }
        printTestLabel(printerDevice.getPrinterName());
    }
}
