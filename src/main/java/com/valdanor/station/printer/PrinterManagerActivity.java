/*
 * Shows Bluetooth printers as a paired section and a found section through a PrinterAdapter, and
 * lets the user connect, unbind, rename and firmware-upgrade them. onCreate asks for location
 * permission on Android M and above, registers the receiver and socket listeners, and drops any
 * current connection when a "mac" extra is given; initViews then builds the list and registers
 * this activity and printerStatusListener with PrinterManager. Scanning runs only between onStart
 * and onStop, and onDestroy unregisters every listener it added. Connection results arrive in
 * onConnectResult and onDeviceResult: a "from" of "js" returns the device to the caller, while a
 * "mac" launch reports a successful connection to the server and closes on success. Callbacks
 * change the PrinterDevice entries in pairedDevices and then ask the adapter to redraw.
 */
package com.valdanor.station.printer;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melvetor.android.common.prefs.StationPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.biztools.utils.print.listener.BluetoothListener;
import com.valdanor.station.biztools.utils.print.listener.DeviceConnectionListener;
import com.valdanor.station.biztools.utils.print.listener.PrintErrorListener;
import com.valdanor.station.biztools.utils.print.listener.PrintReceiverListener;
import com.valdanor.station.biztools.utils.print.listener.PrinterCallback;
import com.valdanor.station.biztools.utils.print.listener.PrinterStatusListener;
import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterUpgradeManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.enitiy.ContactBdResponse;
import com.valdanor.station.printer.ui.PrinterAdapter;
import com.valdanor.station.printer.ui.PrinterItemDecoration;
import com.valdanor.station.printer.ui.PrinterOperateDialog;
import com.valdanor.station.printer.ui.PrinterRenameDialog;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.TextDrawUtils;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.StringResourceUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PrinterManagerActivity extends BaseStationActivity implements View.OnClickListener,
        PrinterCallback, PrintErrorListener, PrintReceiverListener, DeviceConnectionListener {
    private int requestCode = 0x03E9;
    private View backButton;
    private TextView titleView;
    private RecyclerView recyclerView;
    private ConstraintLayout bluetoothTipLayout;
    private PrinterAdapter adapter;
    private TextView tipText;
    /**
     * Refilled from PrinterManager in refreshDeviceList and handed to the adapter; the connection,
     * disconnection and upgrade callbacks search this list by device address and change its
     * entries before redrawing.
     */
    List<PrinterDevice> pairedDevices = new ArrayList<>();
    /**
     * Handed to the adapter with pairedDevices, but found devices reach the adapter directly
     * through showFoundDevice rather than through this list.
     */
    List<PrinterDevice> foundDevices = new ArrayList<>();
    /**
     * Both come from intent extras in onCreate: from equal to "js" makes any device result finish
     * the page with that device, and a non-empty mac triggers resetPrinterConnection, auto-connect
     * on bonding and the server transfer check.
     */
    private String from, mac;
    private BluetoothListener bluetoothListener;
    private PrintReceiverListener receiverListener;
    /**
     * Gets bond-state changes from PrinterManager (registered in initViews, removed in onDestroy)
     * and moves the device between the paired and found sections to match.
     */
    private PrinterStatusListener printerStatusListener = new PrinterStatusListener() {
        @Override
        public void onAttached(PrinterDevice printerDevice) {
            Logger.i("DeviceListActivity", "onBondDeviceStateChange");
            // BOND_NONE takes the device out of paired and shows it as found, BOND_BONDING only
            // shows it as found, and BOND_BONDED moves it from found to paired; any other state
            // leaves the list as it is.
            switch (printerDevice.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    removePairedDeviceUi(printerDevice);
                    showFoundDevice(printerDevice);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    showFoundDevice(printerDevice);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Logger.i("DeviceListActivity", "onBondDeviceStateChange connectPrinter");
                    showPairedDevice(printerDevice);
                    removeFoundDeviceUi(printerDevice);
                    break;
            }
            // On a mac launch, a device that has just become bonded is connected straight away,
            // but only while ActivityUtil.isValid accepts this activity and the adapter has been
            // built.
            if (ActivityUtil.isValid(PrinterManagerActivity.this) && !TextUtils.isEmpty(mac)
                    && adapter != null && printerDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.i("DeviceListActivity", "onBondDeviceStateChange connectPrinter");
                connectPrinter(printerDevice);
            }
        }

        @Override
        public void onDetached(PrinterDevice printerDevice) {
            Logger.i("DeviceListActivity", "onFoundDeviceChange connectPrinter:" + (adapter != null && printerDevice.getBondState() == BluetoothDevice.BOND_BONDED));
            if (printerDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                showPairedDevice(printerDevice);
            } else {
                showFoundDevice(printerDevice);
            }
        }
    };

    /**
     * Sets type 2 before calling connect2, so a repeat call while the type is still 2 only shows
     * the connecting toast instead of starting a second connect; the outcome comes back through
     * onConnectResult or onDeviceResult because this activity is passed as the listener.
     */
    public void connectPrinter(PrinterDevice printer) {
        if (printer.getPrinterType() != 2) {
            printer.setPrinterType(2);
            PrinterSocketManager.getInstance().connect2(printer.getDevice(), this);
            adapter.notifyDataSetChanged();
        } else {
            ToastUtil.showInActivity(this, StringResourceUtil.getString(R.string.station_printer_connect_status_connecting));
        }
    }

    public void removePairedDeviceUi(PrinterDevice device) {
        Logger.i("DeviceListActivity", "removePairedDevice");
        adapter.removePairedDevice(device);
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_fragment_printer_list;
    }

    @Override
    public void initViews() {
        backButton = findViewById(R.id.ly_back);
        titleView = findViewById(R.id.tv_main_title);
        titleView.setText(R.string.station_printer_manager);
        recyclerView = findViewById(R.id.rv_printers);
        tipText = findViewById(2131363677);
        adapter = new PrinterAdapter(this);
        // The adapter gets the page parameters, the same map used for event tracking in onClick.
        adapter.setExtras(getPageParams());
        bluetoothTipLayout = findViewById(R.id.ly_tip_root);
        View bluetoothSettingsButton = findViewById(R.id.btn_jump_bluetooth_settings);
        bluetoothSettingsButton.setOnClickListener(v -> openBluetoothSettings(v));
        // The Bluetooth-off tip starts in line with the adapter state; after that,
        // receiverListener keeps it in step through updateTipLayout.
        if (PrinterManager.getInstance().isBluetoothEnabled()) {
            bluetoothTipLayout.setVisibility(View.GONE);
        } else {
            bluetoothTipLayout.setVisibility(View.VISIBLE);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new PrinterItemDecoration());
        // With no item animator, the frequent redraw calls from upgrade progress update rows
        // without change animations.
        recyclerView.setItemAnimator(null);

        NullSafeOps.safeSetText(this.tipText,
                "未开启蓝牙，无法连接打印机");
        // The tip text starts at 16dp and is shrunk by TextDrawUtils to fit the display width less
        // 134dp.
        int textSize = ScreenUtil.dip2px(16.0f);
        TextDrawUtils.autoFitTextSize(textSize, tipText, tipText.getText().toString(), ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(134));


        // This activity is registered next to the receiverListener added in onCreate; its own
        // handlers pass discovery events to the adapter, while receiverListener only updates the
        // tip.
        PrinterManager.getInstance().addBluetoothListener(this);
        PrinterManager.getInstance().addPrinterListener(printerStatusListener);
        // Must run after the adapter is created, since it ends with adapter.setDevices.
        refreshDeviceList();
        bindListeners();
        // The upgrade check runs when the AB switch is on or the upgrade manager already holds a
        // device identifier.
        if (AbUtils.isIdentifierEnabled() || !PrinterUpgradeManager.getInstance().isDeviceIdentifierEmpty()) {
            PrinterUpgradeManager.getInstance().checkUpgrade();
        }
    }

    @Override
    public String getPageSn() {
        return "118806";
    }

    /**
     * Can be reached from broadcast callbacks, so ConsumerUtil hands the layout to the show or
     * hide lambda on the UI thread.
     */
    private void updateTipLayout(boolean isEnable) {
        if (isEnable) {
            ConsumerUtil.acceptOnUiThread(bluetoothTipLayout, bluetoothTipLayout -> hideTipLayout(bluetoothTipLayout));
        } else {
            ConsumerUtil.acceptOnUiThread(bluetoothTipLayout, bluetoothTipLayout -> showTipLayout(bluetoothTipLayout));
        }
    }

    /**
     * Clears the stored printer name, records a disconnect time and closes the socket, so the
     * printer picked on this page is connected from scratch.
     */
    private void resetPrinterConnection() {
        StationPrefs.setPrinterName("");
        PrinterManager.getInstance().markDisconnectTime();
        PrinterSocketManager.getInstance().close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 6.0及以上校验位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.hasLocationPermission()) {
                // A refusal is only logged; the page stays open and keeps working without the
                // permission.
                PermissionUtils.requestStationPermissions(
                        new PermissionManager.CallBack() {
                            @Override
                            public void onSuccessCallBack() {
                                PLog.i("DeviceListActivity", "request permission success");
                            }

                            @Override
                            public void onFailedCallBack() {
                                PLog.i("DeviceListActivity", "request permission fail");
                            }
                        }, false, Manifest.permission.ACCESS_COARSE_LOCATION
                );
            }
        }
        // Separate from this activity's own PrintReceiverListener methods: both callbacks ignore
        // the intent and just show or hide the tip from the current Bluetooth state.
        receiverListener = new PrintReceiverListener() {
            @Override
            public void onBluetoothReceived(Context context, Intent intent) {
                updateTipLayout(PrinterManager.getInstance().isBluetoothEnabled());
            }

            @Override
            public void onBondStateChanged(Context context, Intent intent) {
                updateTipLayout(PrinterManager.getInstance().isBluetoothEnabled());
            }
        };
        PrinterManager.getInstance().addBluetoothListener(receiverListener);

        from = getIntent().getStringExtra("from");
        mac = getIntent().getStringExtra("mac");
        Logger.i("DeviceListActivity", "onCreate from:" + from + ", mac:" + mac);
        // A transfer launch drops the existing connection before any device is picked.
        if (!TextUtils.isEmpty(mac)) {
            resetPrinterConnection();
        }
        // Of this listener's methods, only onRealDeviceDisconnected does anything; the others are
        // empty.
        bluetoothListener = new BluetoothListener() {
            @Override
            public void onBluetoothChange(boolean enable) {
            }

            @Override
            public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
            }

            @Override
            public void onDeviceConnecting(BluetoothDevice bluetoothDevice) {
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
            }

            @Override
            public void onRealDeviceDisconnected(BluetoothDevice device) {
                Logger.i("DeviceListActivity", "onRealDeviceDisconnected: " + PrintUtils.getDeviceName(device));
                // Stops at the first paired entry whose device address matches, resets it, and
                // then redraws the whole list.
                Iterator iterator = NullSafeOps.safeListIterator(pairedDevices);
                while (iterator.hasNext()) {
                    PrinterDevice deviceModel = (PrinterDevice) iterator.next();
                    if (deviceModel != null && NullSafeOps.safeStringEquals(deviceModel.getDevice().getAddress(), device.getAddress())) {
                        deviceModel.reset();
                        break;
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // Removed again in onDestroy along with the other listeners.
        PrinterSocketManager.getInstance().addListener(bluetoothListener);
    }

    private void bindListeners() {
        backButton.setOnClickListener(v -> onBackClick(v));
    }

    /**
     * Rebuilds pairedDevices from PrinterManager. If the upgrade manager holds a connected
     * printer, the paired entry with the same address is replaced by that object, so progress
     * written to it during an upgrade shows in the row.
     */
    private void refreshDeviceList() {
        List<PrinterDevice> pairedPrinters = PrinterManager.getInstance().getPairedPrinters();
        pairedDevices.clear();
        pairedDevices.addAll(pairedPrinters);
        PrinterDevice connectPrinter = PrinterUpgradeManager.getInstance().getConnectedPrinter();
        if (connectPrinter != null) {
            // The UpgradeListener is added on every pass of this loop, not only on a match; with
            // three paired printers, three listeners are added, and each one redraws the connected
            // printer.
            for (int i = 0; i < NullSafeOps.safeListSize(pairedDevices); i++) {
                if (NullSafeOps.safeStringEquals(NullSafeOps.safeListGet(pairedDevices, i).getDevice().getAddress(), connectPrinter.getDevice().getAddress())) {
                    pairedDevices.set(i, connectPrinter);
                }
                PrinterUpgradeManager.getInstance().addListener(new PrinterUpgradeManager.UpgradeListener() {
                    @Override
                    public void onProgress(long progress) {
                        UiThreadHelper.post(() -> notifyItemProgress(connectPrinter));
                    }

                    @Override
                    public void onSendSuccess() {
                        UiThreadHelper.post(() -> notifySendSuccess(connectPrinter));
                    }

                    @Override
                    public void onUpgradeSuccess() {
                        UiThreadHelper.post(() -> notifyItemUpgradeSuccess(connectPrinter));
                    }

                    @Override
                    public void onUpgradeFailed(int reason) {
                        UiThreadHelper.post(() -> notifyItemUpgradeFailed(connectPrinter));
                    }

                    // All four upgrade events lead to the same notifyPairedRemoved call for the
                    // connected printer, posted to the UI thread.
                    private void notifyItemProgress(PrinterDevice device) {
                        adapter.notifyPairedRemoved(device);
                    }

                    private void notifySendSuccess(PrinterDevice device) {
                        adapter.notifyPairedRemoved(device);
                    }

                    private void notifyItemUpgradeSuccess(PrinterDevice device) {
                        adapter.notifyPairedRemoved(device);
                    }

                    private void notifyItemUpgradeFailed(PrinterDevice device) {
                        adapter.notifyPairedRemoved(device);
                    }
                });
            }
        }
        adapter.setDevices(pairedDevices, foundDevices);
    }


    @Override
    public void onClick(View v) {
        // The three handled view ids each carry their PrinterDevice in the view tag; a tag of any
        // other type is ignored.
        if (v.getId() == R.id.station_iv_operate_printer) {
            if (v.getTag() instanceof PrinterDevice) {
                PrinterDevice device = (PrinterDevice) v.getTag();
                PrinterOperateDialog.showOperateDialog(device, getSupportFragmentManager(), device.getPrinterName(), this);
            }
        } else if (v.getId() == R.id.station_ll_paired_row) {
            // While a firmware upgrade runs, taps on paired rows only show a warning toast, so no
            // connection change can interrupt it.
            if (PrinterUpgradeManager.getInstance().isUpgrading()) {
                ToastUtil.showShort("升级中，请勿操作设备");
                return;
            }
            Object object = v.getTag();
            if (object instanceof PrinterDevice) {
                PrinterDevice printer = (PrinterDevice) object;
                // Works like connectPrinter, except that a disconnect time is also recorded before
                // connect2 is called.
                if (printer.getPrinterType() != 2) {
                    printer.setPrinterType(2);
                    PrinterManager.getInstance().markDisconnectTime();
                    PrinterSocketManager.getInstance().connect2(printer.getDevice(), this);
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showInActivity(this, StringResourceUtil.getString(R.string.station_printer_connect_status_connecting));
                }
            }
        } else if (v.getId() == R.id.btn_upgrade_printer) {
            EventTracker.track("7271890", getPageParams(), null, true);
            Object object = v.getTag();
            if (object instanceof PrinterDevice) {
                PrinterDevice printer = (PrinterDevice) object;
                // Status 1 is set and the row is redrawn at once, and startUpgrade is queued on
                // the Tool pool with a delay of 100 so the redraw can be posted first.
                printer.setStatus(1);
                UiThreadHelper.post(() -> refreshDevice(printer));//刷新UI
                ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "PrinterManagerActivity#onClick", new Runnable() {
                    @Override
                    public void run() {
                        PrinterUpgradeManager.getInstance().startUpgrade(printer, new PrinterUpgradeManager.UpgradeListener() {
                            @Override
                            public void onProgress(long progress) {
                                Logger.i("DeviceListActivity", "onProgress: " + progress);
                                // Progress is stored as an int in the attempts field, which the
                                // row reads on redraw; for example, progress 42 becomes attempts
                                // 42, and onSendSuccess later forces 100 with status 2.
                                printer.setAttempts((int) progress);
                                UiThreadHelper.post(() -> notifyItemProgress(printer));
                            }

                            @Override
                            public void onSendSuccess() {
                                Logger.i("DeviceListActivity", "onSendSuc");
                                printer.setAttempts(100);
                                printer.setStatus(2);
                                UiThreadHelper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyPairedRemoved(printer);
                                    }
                                });
                            }

                            @Override
                            public void onUpgradeSuccess() {
                                UiThreadHelper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showShort("升级成功");
                                        // After a successful upgrade the entry is reset, so its
                                        // row goes back to its plain state.
                                        printer.reset();
                                        adapter.notifyPairedRemoved(printer);
                                    }
                                });
                            }

                            @Override
                            public void onUpgradeFailed(int failReason) {
                                Logger.i("DeviceListActivity", "onUpgradeFailed");
                                // A failReason of 0 shows the download-failed toast and puts the
                                // status back to 0; any other reason sets status 4. Either way,
                                // the row is redrawn on the UI thread.
                                if (failReason == 0) {
                                    ToastUtil.showShort("下载失败，请检查网络");
                                    printer.setStatus(0);
                                } else {
                                    printer.setStatus(4);
                                }
                                UiThreadHelper.post(() -> notifyItemUpgradeFailed(printer));
                            }

                            private void notifyItemProgress(PrinterDevice device) {
                                adapter.notifyPairedRemoved(device);
                            }

                            private void notifyItemUpgradeFailed(PrinterDevice device) {
                                adapter.notifyPairedRemoved(device);
                            }
                        });
                    }
                }, 100L);
            }
        }
    }

    @Override
    public void onConnected(PrinterDevice printer) {
        if (PrinterUpgradeManager.getInstance().isUpgrading()) {
            ToastUtil.showShort("升级中，请勿操作设备");
            return;
        }
        //执行断开操作
        if (PrinterSocketManager.getInstance().isConnectedTo(printer.getDevice()) && printer.getPrinterType() == 1) {
            PrinterSocketManager.getInstance().close();
        }
        PrinterManager.getInstance().removePairedPrinter(printer);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDisconnected(PrinterDevice printer) {
        //执行重命名操作
        PrinterRenameDialog.showRenameDialog(printer, getSupportFragmentManager(), this);
    }

    @Override
    public void onPrintFailed(PrinterDevice printer, String reason) {
        Logger.i("DeviceListActivity", "doRenameDevice suc, lastName:" + printer.getStoredValue(reason));
        ToastUtil.showForActivity(this, "设置名称成功");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBluetoothReceived(Context context, Intent intent) {
        adapter.onBluetoothStartDiscovery(context, intent);
    }

    @Override
    public void onBondStateChanged(Context context, Intent intent) {
        adapter.onBluetoothFinishDiscovery(context, intent);
    }

    @Override
    public void onConnectResult(BluetoothDevice device, boolean isSuc) {
        if (device == null) {
            return;
        }
        Logger.i("DeviceListActivity", "onSocketConnectionFail:" + device.getName());
        UiThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showForActivity(PrinterManagerActivity.this, containsPairedDevice(device) ? "无法搜索到该设备，请确保打印机在您附近" : "连接失败");
                resetDeviceStates(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDisconnectResult(BluetoothDevice device) {

    }

    /**
     * Matches by address string, so a different BluetoothDevice object for the same printer still
     * counts.
     */
    private boolean containsPairedDevice(BluetoothDevice device) {
        Iterator iterator = NullSafeOps.safeListIterator(pairedDevices);
        while (iterator.hasNext()) {
            PrinterDevice printerDevice = (PrinterDevice) iterator.next();
            if (printerDevice != null && TextUtils.equals(printerDevice.getAddress(), device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each paired entry gets type 3 and has its retry flag cleared; when passed true, it is also
     * reset.
     */
    private void resetDeviceStates(boolean isDiscoverySucc) {
        Iterator iterator = NullSafeOps.safeListIterator(pairedDevices);
        while (iterator.hasNext()) {
            PrinterDevice printerDevice = (PrinterDevice) iterator.next();
            printerDevice.setPrinterType(3);
            printerDevice.setRetryPending(false);
            if (isDiscoverySucc) {
                printerDevice.reset();
            }
        }
    }

    @Override
    public void onDeviceResult(BluetoothDevice device, boolean isSuc) {
        if (TextUtils.equals(from, "js")) {
            finishWithDevice(device);
        } else if (!TextUtils.isEmpty(mac) && isSuc) {
            checkPrinterMac(device);
        }
        if (device == null) {
            return;
        }
        Logger.i("DeviceListActivity", "onSocketConnectionSuccess:" + device.getName());
        ConsumerUtil.acceptOnUiThread(device, new ResultCallback() {
            @Override
            public void accept(Object result) {
                handleDevice((BluetoothDevice) result);
            }

            public void handleDevice(BluetoothDevice device) {
                // Resets all paired states, then sends the check command to the first paired entry
                // matching the connected address.
                resetDeviceStates(true);
                Iterator iterator = NullSafeOps.safeListIterator(pairedDevices);
                while (iterator.hasNext()) {
                    PrinterDevice deviceModel = (PrinterDevice) iterator.next();
                    if (deviceModel != null && NullSafeOps.safeStringEquals(deviceModel.getDevice().getAddress(), device.getAddress())) {
                        PrinterOperateDialog.loadCheckCommand(deviceModel);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs on an io thread. The mac is sent without colons and in lower case, so
     * "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", while origin_mac is the launch extra exactly as
     * it was given.
     */
    private void checkPrinterMac(BluetoothDevice device) {
        if (device == null) return;
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterManagerActivity#printerMacCheck", new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                NullSafeOps.safeMapPut(params, "printer_name", device.getName());
                NullSafeOps.safeMapPut(params, "mac", device.getAddress().replaceAll(":", "").toLowerCase());
                NullSafeOps.safeMapPut(params, "origin_mac", mac);
                RequestUtil.postForm("/api/orion/post_helper/device/transfer/connect", null, params, new JsonCallback<StationBaseHttpEntity>() {

                    @Override
                    public void onSuccess(int response, StationBaseHttpEntity entity) {
                        handleResult(response, (StationBaseHttpEntity) entity);
                    }

                    public void handleResult(int response, StationBaseHttpEntity entity) {
                        // When the server accepts, the page closes; otherwise a dialog shows the
                        // server's errorMsg, or the string resource if that message is empty, and
                        // its confirm button calls queryBdContact.
                        if (entity.success) {
                            Logger.i("DeviceListActivity", "printerMacCheck suc");
                            PrinterManagerActivity.this.finish();
                        } else {
                            StandardNormalDialog dialog = new StandardNormalDialog();
                            String title = "转入失败";
                            String content = !TextUtils.isEmpty(entity.errorMsg) ? entity.errorMsg
                                    : StringResourceUtil.getString(R.string.station_printer_shift_fail_dialog_content);
                            String confirmText = "联系运营";
                            String dismissText = "我知道了";
                            dialog.setContent(title, content, confirmText, dismissText);
                            dialog.setListener(() -> queryBdContact());
                            dialog.show(PrinterManagerActivity.this.getSupportFragmentManager(), "PrinterMacCheckDialog");
                        }
                    }

                    @Override
                    public void onFailure(int response, String error) {
                        super.onFailure(response, error);
                    }
                });
            }
        });
    }

    /**
     * Shows the progress mask and asks the server for a contact; the virtual_phone value from the
     * result is dialed when non-empty. The mask is hidden on both success and failure, and the
     * method returns true each time.
     */
    private boolean queryBdContact() {
        showMessageWithFlag("", true, ProgressStyle.BLACK.label);
        RequestUtil.postWithParams("/api/orion/ac/station/bd/get", null, null,
                new JsonCallback<ContactBdResponse>() {

                    @Override
                    public void onSuccess(int response, ContactBdResponse entity) {
                        handleBdResponse(response, (ContactBdResponse) entity);
                    }

                    public void handleBdResponse(int response,
                                                 ContactBdResponse resp) {
                        // The base onSuccess runs before the mask is hidden and the response is
                        // checked.
                        super.onSuccess(response, resp);
                        hideMask();
                        if (resp == null) {
                            PLog.e("DeviceListActivity", "request bd contact error");
                            return;
                        }
                        if (resp.success) {
                            String phoneNumber = JsonHelper.optString(resp.result, "virtual_phone");
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                MobileValidator.dial(PrinterManagerActivity.this, phoneNumber);
                            } else {
                                PLog.e("DeviceListActivity", "virtual phone is null");
                            }
                        } else {
                            GlobalToastUtils.show(resp, PrinterManagerActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(int response, String error) {
                        super.onFailure(response, error);
                        hideMask();
                        ToastUtil.showInActivity(PrinterManagerActivity.this, error);
                    }
                });
        return true;
    }

    /**
     * The caller gets a fixed "uuid" extra, the device name and isDefault false, with RESULT_OK.
     */
    private void finishWithDevice(BluetoothDevice device) {
        Intent intent = new Intent();
        intent.putExtra("uuid", "uuid");
        intent.putExtra("name", device.getName());
        intent.putExtra("isDefault", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scanning only runs while the page is visible; onStop stops it.
        PrinterManager.getInstance().startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        PrinterManager.getInstance().stopScan();
    }

    @Override
    public void onDestroy() {
        // Stops socket retries, removes every listener that onCreate and initViews added, and
        // clears the upgrade rom callback; the fields are then set to null.
        super.onDestroy();
        PrinterSocketManager.getInstance().cancelRetry();
        PrinterSocketManager.getInstance().removeListener(bluetoothListener);
        PrinterManager.getInstance().removeBluetoothListener(this);
        PrinterManager.getInstance().removePrinterListener(printerStatusListener);
        PrinterManager.getInstance().removeBluetoothListener(receiverListener);
        PrinterUpgradeManager.getInstance().clearRomCallback();
        bluetoothListener = null;
        receiverListener = null;
        printerStatusListener = null;
    }

    private void showPairedDevice(PrinterDevice device) {
        Logger.i("DeviceListActivity", "addPairedDevice:" + device.getDisplayName());
        adapter.addPairedDevice(device);
    }

    private void showFoundDevice(PrinterDevice device) {
        Logger.i("DeviceListActivity", "addFoundDevice");
        adapter.addFoundDevice(device);
    }

    private void removeFoundDeviceUi(PrinterDevice device) {
        Logger.i("DeviceListActivity", "removeFoundDevice");
        adapter.removeFoundDevice(device);
    }

    private void refreshDevice(PrinterDevice device) {
        // Every single-row redraw in this class goes through notifyPairedRemoved, including
        // progress and success updates.
        adapter.notifyPairedRemoved(device);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void openBluetoothSettings(View view) {
        IntentSender.startActivitySafe(this, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * 显示提示布局
     *
     * @param tipLayout 提示布局
     */
    private void showTipLayout(ConstraintLayout tipLayout) {
        // Works on the field, not on the parameter; its only caller, updateTipLayout, passes that
        // same field.
        bluetoothTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏提示布局
     *
     * @param tipLayout 提示布局
     */
    private void hideTipLayout(ConstraintLayout tipLayout) {
        // Like showTipLayout, this works on the field and ignores the parameter, which is the same
        // object.
        bluetoothTipLayout.setVisibility(View.GONE);
    }
}
