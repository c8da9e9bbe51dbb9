/*
 * Dialog of actions for one printer. showOperateDialog builds it with a device and a
 * PrinterCallback, and the connect button shows only for a device of type 1. When the view is
 * created for a type-1 device, it either shows the self-check and label-learn buttons from the
 * static checkResponse cache, when the cached deviceName matches, or calls loadCheckCommand to
 * fill that cache. Connect and rename hand the device to the callback. Delete tries removeBond,
 * then either offers the Bluetooth settings or reports success to PrinterManagerActivity. The
 * check buttons queue hex writes to the connected socket on PrinterTaskQueue, and device is
 * cleared on dismiss.
 */
package com.valdanor.station.printer.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvetor.android.common.prefs.StationPrefs;
import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.biztools.utils.print.listener.PrinterCallback;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.PrinterManagerActivity;
import com.valdanor.station.printer.enitiy.CheckCommandResponse;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class PrinterOperateDialog extends StationBaseDialog implements View.OnClickListener {

    /**
     * Used for log lines and also as the fragment tag of the delete-failure dialog.
     */
    private String logTag;

    private PrinterDevice device;
    private PrinterCallback callback;
    /**
     * false by default from the constructor. showOperateDialog turns it on only for type-1
     * devices.
     */
    private boolean showConnectButton;
    private TextView closeButton;
    private TextView connectButton;
    private TextView deleteButton;
    private TextView renameButton;
    private TextView checkButton;
    private TextView learnButton;
    private View checkContainer;
    private View learnContainer;
    /**
     * Copied from the cache when the matching button is shown, and read later by the queued print
     * tasks.
     */
    private String checkCode;
    private String learnCode;

    /**
     * Static, so it is shared by every dialog and outlives each one. loadCheckCommand nulls it
     * first and sets it again only when a reply has a non-empty check_code.
     */
    public static CheckCommandResponse checkResponse;

    public PrinterOperateDialog() {
        super();
        this.logTag = "PrinterOperateDialog";
        showConnectButton = false;
    }

    public static void loadCheckCommand(PrinterDevice device) {
        // Cleared before any request, so a reply for an earlier printer is not reused. With a null
        // address the cache simply stays null.
        checkResponse = null;
        if (device.getAddress() == null) {
            return;
        }
        Map<String, String> query = new HashMap<>();
        // Colons are removed and the address is lowercased, so AA:BB:CC:DD:EE:FF is sent as
        // aabbccddeeff.
        NullSafeOps.safeMapPut(query, "mac", device.getAddress().replaceAll(":", "").toLowerCase());
        NullSafeOps.safeMapPut(query, "printer_name", device.getPrinterName());
        RequestUtil.postWithParams("/api/orion/post_helper/device/commands/check_command", null, query, new JsonCallback<CheckCommandResponse>() {
            @Override
            public void onSuccess(int i, CheckCommandResponse object) {
                handleResponse(i, (CheckCommandResponse) object);
            }

            public void handleResponse(int i, CheckCommandResponse response) {
                super.onSuccess(i, response);
                if (response != null && response.result != null && !TextUtils.isEmpty(response.result.check_code)) {
                    checkResponse = response;
                    // The name comes from the device given to this call. onViewCreated compares it
                    // with the printer being shown before using the cached codes.
                    checkResponse.deviceName = device.getPrinterName();
                }
            }

            @Override
            public void onFailure(int i, String s) {
                super.onFailure(i, s);
            }
        });
    }

    public static void showOperateDialog(PrinterDevice device, FragmentManager fm, String tag, PrinterCallback callback) {
        PrinterOperateDialog dialog = new PrinterOperateDialog();
        dialog.setDevice(device);
        dialog.setCallback(callback);
        // Only type-1 devices get the connect button. Other types keep the false default.
        if (device.getPrinterType() == 1) {
            dialog.setShowConnectButton(true);
        }
        dialog.show(fm, tag);
    }

    public void setDevice(PrinterDevice device) {
        this.device = device;
    }

    public void setCallback(PrinterCallback callback) {
        this.callback = callback;
    }

    public void setShowConnectButton(boolean showConnectButton) {
        this.showConnectButton = showConnectButton;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.station_printer_operate_dialog, parent, false);
        closeButton = root.findViewById(R.id.tv_close);
        connectButton = root.findViewById(R.id.tv_conn);
        deleteButton = root.findViewById(R.id.tv_delete);
        checkButton = root.findViewById(R.id.tv_check_myself);
        checkContainer = root.findViewById(R.id.ll_check_myself);
        learnButton = root.findViewById(R.id.tv_label_learn);
        learnContainer = root.findViewById(R.id.ll_label_learn);
        renameButton = root.findViewById(R.id.tv_rename);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the patch proxy reports the call as handled, all of the setup below is skipped.
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 1229).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.iv_close_dialog).setOnClickListener(this);
        closeButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);

        connectButton.setVisibility(showConnectButton ? View.VISIBLE : View.GONE);
        // For devices that are not type 1, delete stays visible and the check and learn views keep
        // their layout visibility.
        if (device != null && device.getPrinterType() == 1) {
            deleteButton.setVisibility(View.GONE);
            if (checkResponse != null && checkResponse.deviceName != null && NullSafeOps.safeStringEquals(checkResponse.deviceName, device.getPrinterName())) {
                // result is read without a null check. This holds up because loadCheckCommand
                // caches only replies whose result is non-null.
                if (checkResponse.result.display_check_button) {
                    Logger.i(logTag, "show checkMyself button");
                    checkButton.setVisibility(View.VISIBLE);
                    NullSafeOps.setVisibility(checkContainer, View.VISIBLE);
                    checkCode = checkResponse.result.check_code;
                    // The listener is attached only when the button is shown, so a hidden check
                    // button has none.
                    checkButton.setOnClickListener(this);
                }
                if (checkResponse.result.display_label_learn_button) {
                    Logger.i(logTag, "show learn button");
                    learnButton.setVisibility(View.VISIBLE);
                    NullSafeOps.setVisibility(learnContainer, View.VISIBLE);
                    learnCode = checkResponse.result.label_learn_code;
                    learnButton.setOnClickListener(this);
                }
            } else {
                Logger.i(logTag, "checkMyself");
                // The request runs after the buttons were decided, so its codes can only appear
                // the next time the dialog is created for this printer.
                loadCheckCommand(device);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_close || id == R.id.iv_close_dialog) {
            dismiss();
        } else if (id == R.id.tv_conn) {
            if (callback != null) {
                callback.onConnected(device);
                StationPrefs.setPrinterName("");
            }
            // Runs whether or not a callback is set, before the dialog closes.
            PrinterManager.getInstance().markDisconnectTime();
            dismiss();
        } else if (id == R.id.tv_rename) {
            if (callback != null) {
                callback.onDisconnected(device);
            }
            dismiss();
        } else if (id == R.id.tv_delete) {
            // removeBond is called only for a non-null device. The failure dialog also needs an
            // activity that has a fragment manager.
            if (device != null && !PrinterSocketManager.getInstance().removeBond(device.getDevice())
                    && getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                try {
                    // The activity is captured now because the confirm callback runs after this
                    // dialog has been dismissed.
                    final Activity activity = getActivity();
                    StandardNormalDialog dialog = new StandardNormalDialog();
                    dialog.setContent(null, "删除设备失败", "继续", null);
                    dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                        @Override
                        public boolean onConfirm() {
                            try {
                                IntentSender.startActivitySafe(activity, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));

                                activity.finish();
                            } catch (Exception e) {
                                Logger.e(logTag, e);
                            }
                            // Any exception from opening settings or finishing is logged, and the
                            // dialog reports true in every case.
                            return true;
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), logTag);
                } catch (Exception e) {
                    Logger.e(logTag, e);
                }
            } else {
                ToastUtil.showShort("删除设备成功");
                // Only a PrinterManagerActivity host has the device's row removed from its list.
                if (getActivity() != null && getActivity() instanceof PrinterManagerActivity) {
                    ((PrinterManagerActivity) getActivity()).removePairedDeviceUi(device);
                }
            }
            dismiss();
        } else if (id == R.id.tv_check_myself) {
            // Printing needs an open socket and a type-1 device. The write is queued on
            // PrinterTaskQueue rather than done here, and the dialog closes in both cases.
            if (PrinterSocketManager.getInstance().isConnected() && device != null && device.getPrinterType() == 1) {
                PrinterTaskQueue.getInstance().post(this::printCheckCode);
            } else {
                ToastUtil.showShort("未连接打印机，请检查打印机连接状态");
            }
            dismiss();
        } else if (id == R.id.tv_label_learn) {
            if (PrinterSocketManager.getInstance().isConnected() && device != null && device.getPrinterType() == 1) {
                PrinterTaskQueue.getInstance().post(this::printLabelLearnCode);
            } else {
                ToastUtil.showShort("未连接打印机，请检查打印机连接状态");
            }
            dismiss();
        }
    }

    /**
     * Uses the code kept when the button was shown, so a later change of the static cache does not
     * affect the queued task.
     */
    private void printLabelLearnCode() {
        Logger.i(logTag, "printer content:" + learnCode);
        PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(learnCode);
    }

    /**
     * checkCode is non-empty, because only replies with a non-empty check_code are cached. It is
     * written as hex to a channel on the socket that is current when the task runs.
     */
    private void printCheckCode() {
        Logger.i(logTag, "printer content:" + checkCode);
        PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(checkCode);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The queued print tasks use the saved codes, not device, so clearing it here does not
        // affect them.
        device = null;
    }
}
