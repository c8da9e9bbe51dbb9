/*
 * Keeps one eagerly created manager for Bluetooth printer discovery, pairing and connection. Its
 * constructor sets the socket manager's listener, takes the default adapter and registers a
 * broadcast receiver. That receiver is the main entry point: it routes adapter and device actions
 * to handlers, which update the shared state (connected device, paired list, found set) and notify
 * registered listeners. When the connected printer drops, the manager either schedules up to three
 * socket reconnects five seconds apart or starts a two-minute scan. Reconnecting to the printer
 * saved in preferences goes through scheduleCheckConnect, which a flag limits to one check at a
 * time on an I/O thread.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.app.PddActivityThread;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvetor.android.common.prefs.StationPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.biztools.utils.print.c.PrinterUtils;
import com.valdanor.station.biztools.utils.print.connection.CustomPrinterConnection;
import com.valdanor.station.biztools.utils.print.listener.DeviceConnectionListener;
import com.valdanor.station.biztools.utils.print.listener.PrintReceiverListener;
import com.valdanor.station.biztools.utils.print.listener.PrinterStatusListener;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterManager {

    /**
     * Built when the class loads, so the first getInstance call runs the constructor, and with it
     * the receiver registration.
     */
    private static final PrinterManager INSTANCE = new PrinterManager();
    /**
     * 搜索到的设备，为了避免重复，使用set管理
     */
    private final Set<PrinterDevice> foundDevices = new HashSet<>(); /*- 发现的设备 -*/
    /**
     * Rebuilt from scratch by each getPairedPrinters call and returned directly, so callers
     * holding it see later rebuilds; copy-on-write lets them iterate while it is cleared and
     * refilled.
     */
    private final List<PrinterDevice> pairedPrinters = new CopyOnWriteArrayList<>();
    /**
     * Written through setConnectedDevice by the receiver and the state handler; a non-null value
     * is what stops ReconnectRunnable from trying again.
     */
    public BluetoothDevice connectedDevice;
    /**
     * Copy-on-write so a listener can add or remove itself during dispatch without a
     * ConcurrentModificationException.
     */
    private final List<PrintReceiverListener> bluetoothListeners = new CopyOnWriteArrayList<>();
    private final List<PrinterStatusListener> printerListeners = new CopyOnWriteArrayList<>();
    protected BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (com.android.efix.g.e(context, intent, this, 368).a) {
                return;
            }

            // Broadcasts with a null intent, an invalid context or an empty action are ignored
            // before any work is done.
            if (intent == null) {
                return;
            }

            final boolean contextValid = ActivityUtil.isContextValid(context);
            if (!contextValid) {
                return;
            }
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // With the switch on, device-level intents without EXTRA_DEVICE are dropped. Android's
            // adapter-level actions (discovery started/finished, state changed) carry no device,
            // so they are still handled.
            if (AbTest.isTrue("ab_station_bluetooth_opt_2330", false) && device == null
                    && !BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)
                    && !BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
                    && !BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                return;
            }

            // Stays empty when the intent has no device, so the log lines and the reconnect check
            // get a string instead of failing on a missing device.
            String deviceName = "";
            if (device != null) {
                deviceName = device.getName();
            }
            if (PrinterUtils.isPrinterDevice(device)) {
                Logger.i(TAG, "mBluetoothReceiver: printer device " + deviceName);
            }

            // Each device-level case checks isPrinterDevice again, so Bluetooth traffic from
            // non-printers is at most logged.
            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    dispatchDiscoveryStarted(context, intent);
                    Logger.d(TAG, "mBluetoothReceiver: STARTED");
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    dispatchDiscoveryFinished(context, intent);
                    Logger.d(TAG, "mBluetoothReceiver: FINISHED");
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Logger.d(TAG, "mBluetoothReceiver: ACTION_STATE_CHANGED");
                    onBluetoothStateChanged(context, intent);
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    // 发现新设备
                    if (PrinterUtils.isPrinterDevice(device)) {
                        onBluetoothFoundDevice(context, device, intent);
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    Logger.d(TAG, "mBluetoothReceiver: STATE_CHANGED");
                    if (PrinterUtils.isPrinterDevice(device)) {
                        onBluetoothBondStateChanged(context, device, intent);
                    }
                    break;
                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    Logger.d(TAG, "mBluetoothReceiver: REQUEST");
                    if (PrinterUtils.isPrinterDevice(device)) {
                        Logger.d(TAG, "BluetoothReceiver ACTION_PAIRING_REQUEST, device:" + device.getName());
                        onPairingRequest(context, device, intent);
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // 单个设备连接
                    Logger.i(TAG, "device connect: connected " + deviceName);
                    if (PrinterUtils.isPrinterDevice(device)) {
                        setConnectedDevice(device);
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // 断开连接
                    BluetoothDevice connectedDev = connectedDevice;
                    Logger.i(TAG, "mBluetoothReceiver DISCONNECTED " + deviceName);
                    if (PrinterUtils.isPrinterDevice(device)) {
                        // Only the drop of the printer recorded as connected leads to a reconnect
                        // or a rescan; other printers only have their socket record released
                        // below.
                        if (connectedDev != null && TextUtils.equals(device.getAddress(), connectedDev.getAddress())) {
                            Logger.i(TAG, "closeConnect");
                            if (PrintUtils.shouldReconnect(deviceName, lastDisconnectTime)) {
                                Logger.i(TAG, "needReconnect");
                                // stopScan also removes any queued reconnectRunnable, so it must
                                // run before scheduleRetry; in the other order the newly posted
                                // retry would be cancelled at once.
                                stopScan();
                                // setTarget resets the retry count to zero, so each new drop gets
                                // a fresh three attempts.
                                reconnectRunnable.setTarget(connectedDev, deviceName);
                                reconnectRunnable.scheduleRetry();
                                PrinterSocketManager.getInstance().close();
                                // Cleared after the retry is posted, so when the retry runs five
                                // seconds later it finds no connected device and makes an attempt.
                                setConnectedDevice(null);
                            } else {
                                Logger.i(TAG, "not needReconnect");
                                PrinterSocketManager.getInstance().close();
                                setConnectedDevice(null);
                                // With no reconnect, the two-minute discovery lets found-device
                                // events drive scheduleCheckConnect back to the saved printer.
                                startScanForAWhile();
                            }
                        }
                        // Runs for every printer disconnect, whether or not it matched the
                        // recorded device.
                        removeDeviceConnection(device);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private BluetoothAdapter bluetoothAdapter;
    private long lastDisconnectTime;
    /**
     * startScanForAWhile posts this to end discovery after two minutes; startScan and stopScan
     * remove it.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG, "mStopScanRunnable");
            stopScan();
        }
    };

    /**
     * One shared instance, so a new drop retargets the same runnable instead of starting a second
     * chain.
     */
    private ReconnectRunnable reconnectRunnable = new ReconnectRunnable();

    /**
     * Retry chain: scheduleRetry posts this to the UI queue after 5000 ms, and each run makes one
     * connect2 attempt while retryCount is 0 to 2. The connect callback posts the next run. Trace:
     * counts 0, 1 and 2 give three attempts; the fourth run sees 3 and, if nothing is connected,
     * starts a two-minute scan.
     */
    private static class ReconnectRunnable implements Runnable {
        private BluetoothDevice device;

        private String deviceName;
        private int retryCount;

        public void setTarget(BluetoothDevice device, String deviceName) {
            this.device = device;
            this.deviceName = deviceName;
            retryCount = 0;
        }

        public void scheduleRetry() {
            ThreadPool.getInstance()
                    .uiTaskDelay(
                            ThreadBiz.Tool,
                            "",
                            this,
                            5 * 1000);
        }

        /*- 最多重连3次,5秒1次 -*/
        @Override
        public void run() {
            Logger.i("ReConnectRunnable", "mReconnectRunnable count: " + retryCount);
            // Once an ACL_CONNECTED broadcast has set a connected device, a run does nothing and
            // the chain ends.
            if (retryCount <= 2 && PrinterManager.getInstance().connectedDevice == null) {
                // Copied because retryCount is incremented below, before the asynchronous callback
                // reports using this value.
                int count = retryCount;
                // 开始重连
                PrinterSocketManager.getInstance().connect2(device, new DeviceConnectionListener() {
                    @Override
                    public void onConnectResult(BluetoothDevice bluetoothDevice, boolean success) {
                        Logger.i("ReConnectRunnable", "onSocketConnectionFail ");
                        scheduleRetry();
                    }

                    @Override
                    public void onDisconnectResult(BluetoothDevice bluetoothDevice) {
                        Logger.i("ReConnectRunnable", "onSocketConnectionSuccess ");
                        PrintUtils.reportReconnect(deviceName, count, true);
                    }
                });
                PrinterSocketManager.getInstance().cancelRetry();
                // The time recorded here is the value the receiver later passes to
                // PrintUtils.shouldReconnect.
                PrinterManager.getInstance().markDisconnectTime();
                PrintUtils.reportReconnect(deviceName, count, false);
                retryCount++;
                return;
            }
            if (retryCount > 2 && PrinterManager.getInstance().connectedDevice == null) {
                /*- 重连3次后打印机仍不在线则扫描两分钟 -*/
                PrinterManager.getInstance().startScanForAWhile();
            }
        }

    }

    /**
     * True while a checkConnect is queued or running. It is cleared on each early return, after a
     * loop with no matching printer, or in the connect callbacks.
     */
    private boolean checkingConnect = false;
    private final static String TAG = "PrinterManager";

    /**
     * 蓝牙广播
     */
    private void dispatchDiscoveryStarted(Context context, Intent intent) {
        // Each listener receives the unchanged context and intent.
        for (PrintReceiverListener listener : bluetoothListeners) {
            listener.onBluetoothReceived(context, intent);
        }
    }

    private void dispatchDiscoveryFinished(Context context, Intent intent) {
        for (PrintReceiverListener listener : bluetoothListeners) {
            listener.onBondStateChanged(context, intent);
        }
    }

    /**
     * 监听蓝牙开启关闭
     */
    private void onBluetoothStateChanged(Context context, Intent intent) {
        // With no adapter there is nothing to react to; this return also guards the getState calls
        // below.
        if (bluetoothAdapter == null) {
            return;
        }
        // Reads the adapter's current state instead of the state carried in the intent.
        boolean isStateOff = bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF;
        PrinterSocketManager.getInstance().notifyBluetoothChange(isStateOff);
        if (isStateOff) {
            Logger.d(TAG, "mBluetoothReceiver: STATE_OFF");
            setConnectedDevice(null);
            PrinterSocketManager.getInstance().close();
            // 蓝牙关闭后尝试重新开启
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterManager#onBluetoothStateChange", new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bluetoothAdapter != null && !SensitiveApiGuard.isBluetoothEnabled(bluetoothAdapter)) {
                            SensitiveApiGuard.enableBluetooth(bluetoothAdapter);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                }
            });
        }
        // State is read again here; STATE_TURNING_ON and STATE_TURNING_OFF match neither branch,
        // so they are ignored.
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Logger.d(TAG, "mBluetoothReceiver: STATE_ON");
            // Clears the flag by force, so a check left pending from before the adapter went off
            // cannot block this one.
            checkingConnect = false;
            // With a null device, checkConnect stops if a socket is already connected; otherwise
            // it tries the saved printer.
            scheduleCheckConnect(null);
            if (isBluetoothEnabled()) {
                startScan();
            }
        }
    }

    /**
     * 发现设备
     */
    private void onBluetoothFoundDevice(Context context, BluetoothDevice device, Intent intent) {
        Logger.d(
                TAG,
                "onBluetoothFoundDevice# getName=" + device.getName() + ",getAddress=" + device.getAddress() + ",getBondState=" + device.getBondState());
        PrinterDevice printerDevice = new PrinterDevice(device);
        foundDevices.add(printerDevice);
        /*- try reconnect last used device -*/
        scheduleCheckConnect(device);
        for (PrinterStatusListener listener : printerListeners) {
            listener.onDetached(printerDevice);
        }
    }

    /**
     * Posts device_connect_change on every call, including clears to null and repeats of the same
     * device.
     */
    public void setConnectedDevice(BluetoothDevice device) {
        this.connectedDevice = device;
        MessageCenter2.getInstance().sendMessage(new JsonMessage("device_connect_change"));
    }

    /**
     * 设备配对
     */
    private void onBluetoothBondStateChanged(Context context, BluetoothDevice device, Intent intent) {
        Logger.d(
                TAG,
                "onBluetoothBondStateChange# getName=" + device.getName() + ",getAddress=" + device.getAddress() + ",getBondState=" + device.getBondState());
        // Refreshes pairedPrinters so the list reflects the new bond state before listeners are
        // told.
        getPairedPrinters();
        PrinterDevice printerDevice = new PrinterDevice(device);
        for (PrinterStatusListener listener : printerListeners) {
            listener.onAttached(printerDevice);
        }
    }

    private void removeDeviceConnection(BluetoothDevice device) {
        PrinterSocketManager.getInstance().notifyRealDeviceDisconnected(device);
    }

    /**
     * 请求配对
     */
    private void onPairingRequest(Context context, BluetoothDevice device, Intent intent) {
        // Only logs; the pairing request is not answered here.
        Logger.d(
                TAG,
                "[打印]onBluetoothPairingRequest# getName=" + device.getName() + ",getAddress=" + device.getAddress() + ",getBondState="
                        + device.getBondState());
    }

    /**
     * Runs on an I/O thread through scheduleCheckConnect and must clear checkingConnect on every
     * path, or every later check is skipped.
     */
    private void checkConnect(BluetoothDevice device) {
        getPairedPrinters();
        Logger.i(TAG, "checkConnect start...");
        BluetoothDevice connectedDevice = PrinterSocketManager.getInstance().getDevice();
        // Stops when a socket is connected, unless the given device has the socket's address. For
        // example, a null device with a live socket ends here, while a found device matching the
        // socket's address goes on to the connect attempt.
        if (PrinterSocketManager.getInstance().isConnected()
                && (connectedDevice == null || device == null || !TextUtils.equals(connectedDevice.getAddress(), device.getAddress()))) {
            Logger.d(TAG, "checkConnect end.");
            checkingConnect = false;
            return;
        }
        if (pairedPrinters.isEmpty()) {
            checkingConnect = false;
            return;
        }
        boolean tried = false;
        // Connects only the first paired printer whose display name equals the name saved in
        // StationPrefs; checkingConnect then stays set until connect2 reports back.
        for (PrinterDevice printerDevice : pairedPrinters) {
            if (printerDevice != null && TextUtils.equals(StationPrefs.getPrinterName(), printerDevice.getDisplayName())) {
                Logger.e(TAG, "尝试连接上次设备:" + printerDevice.getDisplayName());
                PrinterSocketManager.getInstance().connect2(printerDevice.getDevice(), new DeviceConnectionListener() {
                    @Override
                    public void onConnectResult(BluetoothDevice device, boolean success) {
                        checkingConnect = false;
                    }

                    @Override
                    public void onDisconnectResult(BluetoothDevice device) {
                        checkingConnect = false;
                    }
                });
                tried = true;
                break;
            }
        }
        if (!tried) {
            checkingConnect = false;
        }
        Logger.d(TAG, "checkConnect end.");
    }

    private PrinterManager() {
        /*- init socket manager -*/
        PrinterSocketManager.getInstance().setListener(new CustomPrinterConnection());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiver();
    }

    public static PrinterManager getInstance() {
        return INSTANCE;
    }

    public void markDisconnectTime() {
        Logger.i(TAG, "setLastDisConnectTime");
        // Each reconnect attempt in ReconnectRunnable calls this.
        this.lastDisconnectTime = System.currentTimeMillis();
    }

    public void registerReceiver() {
        PrinterUtils.registerBluetoothReceiver(bluetoothReceiver, PddActivityThread.getApplication());
    }

    /**
     * Clears the list first, so disabled Bluetooth or a failed bonded-device query leaves it
     * empty; it returns the shared field itself, not a copy.
     */
    public List<PrinterDevice> getPairedPrinters() {
        PLog.i(TAG, "start getPairedPrinter");
        pairedPrinters.clear();
        if (!isBluetoothEnabled()) {
            return pairedPrinters;
        }
        Set<BluetoothDevice> bondedDevices = null;
        try {
            if (bluetoothAdapter != null ) {
                bondedDevices = SensitiveApiGuard.getBondedBluetoothDevices(bluetoothAdapter);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            PrintUtils.reportError(e);
        }

        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if (PrinterUtils.isPrinterDevice(device)) {
                    pairedPrinters.add(new PrinterDevice(device));
                }
            }
        }
        return pairedPrinters;
    }

    public void removePairedPrinter(PrinterDevice device) {
        // Removal uses PrinterDevice equality; the next getPairedPrinters rebuild adds the device
        // back if it is still bonded.
        pairedPrinters.remove(device);
    }

    /**
     * Restarts discovery if it is already running and removes any pending timed stop, so a plain
     * startScan keeps running until something else stops it.
     */
    public void startScan() {
        PLog.i(TAG, "start startScan");
        if (!isBluetoothEnabled()) {
            return;
        }
        try {
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                SensitiveApiGuard.startBluetoothDiscovery(bluetoothAdapter);
            }
        } catch (Exception e) {
            CrashPlugin.getInstance().reportHandled(e);
        }
        ThreadPool.getInstance().removeUiTask(stopScanRunnable);
    }

    public void startScanForAWhile() {
        startScan();
        ThreadPool.getInstance().removeUiTask(stopScanRunnable);
        // Posts the stop again after startScan removed it; the delay is 120000 ms, two minutes.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool,/*- 两分钟 -*/"PrinterManager#scanForAWhile", stopScanRunnable, 60 * 1000 * 2);
    }

    public void stopScan() {
        PLog.i(TAG, "start stopScan");
        // Both removals come before the enabled check, so a queued stop or reconnect is cancelled
        // even when Bluetooth is off.
        ThreadPool.getInstance().removeUiTask(stopScanRunnable);
        ThreadPool.getInstance().removeUiTask(reconnectRunnable);
        if (!isBluetoothEnabled()) {
            return;
        }
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch (Exception e) {
            CrashPlugin.getInstance().reportHandled(e);
        }
    }

    /**
     * 取消搜索
     */
    public void cancelDiscovery() {
        // Unlike stopScan, this leaves queued stop and reconnect tasks in place and skips the
        // enabled check.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public boolean isBluetoothEnabled() {
        boolean checkBluetooth = true;
        // A missing adapter counts as Bluetooth being disabled.
        if (bluetoothAdapter == null || !SensitiveApiGuard.isBluetoothEnabled(bluetoothAdapter)) {
            checkBluetooth = false;
        }
        Logger.d(TAG, "checkBluetooth=" + checkBluetooth);
        return checkBluetooth;
    }

    /**
     * A request arriving while a check is pending is dropped, not queued; the flag is set here on
     * the caller's thread and cleared by the I/O task or the connect callbacks.
     */
    public void scheduleCheckConnect(final BluetoothDevice device) {
        // 正在检查连接要不检查新的了 ，等待上一次检查结束
        if (checkingConnect) {
            return;
        }
        checkingConnect = true;
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterManager#checkConnect", () -> checkConnect(device));

    }

    /**
     * 设置蓝牙监听器
     */
    public void addBluetoothListener(PrintReceiverListener listener) {
        // Null is ignored; the list allows duplicates, so a listener added twice receives each
        // event twice.
        if (listener == null) {
            return;
        }
        bluetoothListeners.add(listener);
    }

    public void removeBluetoothListener(PrintReceiverListener listener) {
        // Null is ignored; remove takes out only the first equal entry.
        if (listener == null) {
            return;
        }
        bluetoothListeners.remove(listener);
    }

    /**
     * 设置打印机连接监听器
     */
    public void addPrinterListener(PrinterStatusListener listener) {
        // Null is ignored; a listener added twice is notified twice per event.
        if (listener == null) {
            return;
        }
        printerListeners.add(listener);
    }

    public void removePrinterListener(PrinterStatusListener listener) {
        // Null is ignored; remove takes out only the first equal entry.
        if (listener == null) {
            return;
        }
        printerListeners.remove(listener);
    }
}
