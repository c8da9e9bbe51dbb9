/*
 * Keeps the single Bluetooth RFCOMM connection to the printer and tells registered
 * BluetoothListeners about connecting, connected and disconnected events. connect2 drops any
 * previous socket and creates a new one for the Serial Port Profile UUID. It then hands the
 * blocking connect to a single-thread executor, where connectSocket runs the PrinterConnector
 * step; on success onConnected gives the socket to PrinterSocketReadManager and
 * PrinterUpgradeManager. The device field names the current target and is checked before and after
 * connecting, so a result for a device that was replaced meanwhile counts as a failure. Failed
 * connects retry through connect2 up to a limit, and close() tears the socket down inline or on an
 * IO thread, as an AB flag decides.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.prefs.StationPrefs;
import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.biztools.utils.print.connection.PrinterMacReporter;
import com.valdanor.station.biztools.utils.print.listener.BluetoothListener;
import com.valdanor.station.biztools.utils.print.listener.DeviceConnectionListener;
import com.valdanor.station.uikit.util.AbUtils;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 打印机连接管理
 *
 */
public class PrinterSocketManager {

    private static final String TAG = "PrinterSocketManager";

    /**
     * AB key; when true, which is also the default, old sockets are closed on an IO thread so the
     * caller does not wait on socket.close().
     */
    private static final String ABTEST_CLOSE_ASYNC = "ab_printer_close_async_5301";

    private static final PrinterSocketManager instance = new PrinterSocketManager();

    /**
     * Target of the latest connect2 call, cleared by close. connectSocket compares against it to
     * drop stale results.
     */
    private BluetoothDevice device;

    private CopyOnWriteArrayList<BluetoothListener> listeners;

    /**
     * Runs the step after the socket connects. It is an AutoAcceptConnector unless setListener
     * replaces it.
     */
    private PrinterConnector listener;

    /**
     * Failed connect rounds in a row; set back to 0 on success or when retrying stops.
     */
    private AtomicInteger retryCount;

    /**
     * Current socket. connect2, the fallback in connectSocket and both close paths replace it, but
     * only the swaps in the async paths hold socketLock.
     */
    public BluetoothSocket socket;

    /**
     * Set by cancelRetry and cleared by every connect2 call; while it is true, a failed connect
     * does not retry.
     */
    private boolean inBackground;

    private Object socketLock;

    /**
     * Sockets with a write in progress, added and removed by BluetoothPrinter.writeBytes.
     */
    private List<BluetoothSocket> connectedSockets;

    /**
     * 单线程线程池，保证Socket操作的顺序执行
     */
    private ExecutorService executor;

    private PrinterSocketManager() {
        // Here and in the other methods, a supported EfixPatchProxy result ends the method at
        // once; in the constructor this happens before any field below is set.
        if (EfixPatchProxy.proxyNoArgs(this, 402).isSupported) {
            return;
        }
        listeners = new CopyOnWriteArrayList<>();
        listener = new PrinterConnector.AutoAcceptConnector();
        retryCount = new AtomicInteger(0);
        inBackground = false;
        socketLock = new Object();
        connectedSockets = new CopyOnWriteArrayList<>();
        executor = Executors.newSingleThreadExecutor();
    }

    public static PrinterSocketManager getInstance() {
        return instance;
    }

    public void setListener(PrinterConnector listener) {
        this.listener = listener;
    }

    /**
     * Results reach connectListener in two ways. onConnectResult(device, false) means failure.
     * onDisconnectResult(device) is the success signal, used both here for an already-live
     * connection and in onConnected.
     */
    public void connect2(BluetoothDevice device, DeviceConnectionListener connectListener) {
        if (EfixPatchProxy.proxyTwoArgs(device, connectListener, this, 403).isSupported) {
            return;
        }
        inBackground = false;
        PLog.i(TAG, "start create connect");
        // No connect starts while the app is in the background. The listener is told only when the
        // printer connect fix AB switch is on.
        if (ActivityLifecycleManager.getInstance().isInBackground()) {
            PLog.e(TAG, "start create but app is background");
            if (AbUtils.isPrinterConnectFixEnabled() && connectListener != null) {
                connectListener.onConnectResult(device, false);
            }
            return;
        }

        if (device == null) {
            if (connectListener != null) {
                connectListener.onConnectResult(device, false);
            }
            return;
        }

        // Already connected to this address: success is reported at once, with no reconnect.
        if (isConnectedTo(device)) {
            if (connectListener != null) {
                connectListener.onDisconnectResult(device);
            }
            return;
        }

        this.device = device;

        try {
            // Async path: the old socket is taken out under the lock so other threads see null at
            // once. Listeners, the reader and the upgrade manager are then told, and the socket is
            // closed on the IO pool.
            if (AbTest.isTrue(ABTEST_CLOSE_ASYNC, true)) {
                BluetoothSocket oldSocket;
                synchronized (socketLock) {
                    oldSocket = socket;
                    socket = null;
                }
                if (oldSocket != null) {
                    notifyDeviceDisconnected(oldSocket.getRemoteDevice());
                    PrinterSocketReadManager.getInstance().close();
                    PrinterUpgradeManager.getInstance().onDisconnect();
                    closeSocketAsync(oldSocket, "createConnect");
                }
            } else {
                if (socket != null) {
                    notifyDeviceDisconnected(socket.getRemoteDevice());
                    socket.close();
                    PrinterSocketReadManager.getInstance().close();
                    PrinterUpgradeManager.getInstance().onDisconnect();
                    socket = null;
                }
            }

            // 00001101-0000-1000-8000-00805F9B34FB is the standard Bluetooth Serial Port Profile
            // UUID.
            socket = SensitiveApiGuard.createRfcommSocket(device, UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

            PLog.i(TAG, "mBluetoothSocket is null:" + (socket == null));
            notifyDeviceConnecting(device);
            PrintUtils.reportConnectStart(device);
            // A null socket, or one already connected right after it was created, is reported as a
            // failure and no connect is started.
            if (socket == null || socket.isConnected()) {
                if (connectListener != null) {
                    connectListener.onConnectResult(device, false);
                }
            } else {
                PLog.i(TAG, "mBluetoothSocket is not  null to connect");
                // 在单线程池中执行连接操作
                executor.execute(()-> connectSocket(connectListener, device));
            }

        } catch (Exception e) {
            Logger.e(TAG, NullSafeOps.safeExceptionMessage(e));
            if (connectListener != null) {
                connectListener.onConnectResult(device, false);
            }
        }
    }

    /**
     * Only stops the next retry; a connect that is already running is not interrupted, and the
     * next connect2 clears the flag again.
     */
    public void cancelRetry() {
        inBackground = true;
    }

    /**
     * Leaving aside a patch result, this returns false only when socket.close() throws on the
     * legacy path.
     */
    public boolean close() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 405);
        if (patchResult.isSupported) {
            return (Boolean) patchResult.result;
        }
        if (AbTest.isTrue(ABTEST_CLOSE_ASYNC, true)) {
            return closeConnectAsync();
        } else {
            return closeConnectLegacy();
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * checkConnection may write a probe to the socket and call close() if that fails, so this
     * check can tear the connection down.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected() && checkConnection();
    }

    public BluetoothSocket getSocket() {
        return this.socket;
    }

    /**
     * Compares the address with the cached device, not with the socket's remote device, and also
     * needs isConnected, so it can close a dead socket as a side effect.
     */
    public boolean isConnectedTo(BluetoothDevice object) {
        if (object == null) return false;
        if (TextUtils.isEmpty(object.getAddress())) return false;
        return TextUtils.equals(getCurrentAddress(), object.getAddress()) && isConnected();
    }

    private String getCurrentAddress() {
        // 使用本地缓存的device对象
        return device != null ? device.getAddress() : null;
    }

    public void addListener(BluetoothListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BluetoothListener listener) {
        listeners.remove(listener);
    }

    private void notifyDeviceConnected(BluetoothDevice device) {
        for (BluetoothListener listener : listeners) {
            if (listener != null) {
                listener.onDeviceConnected(device);
            }
        }
    }

    private void notifyDeviceConnecting(BluetoothDevice device) {
        for (BluetoothListener listener : listeners) {
            if (listener != null) {
                listener.onDeviceConnecting(device);
            }
        }
    }

    private void notifyDeviceDisconnected(BluetoothDevice device) {
        for (BluetoothListener listener : listeners) {
            if (listener != null) {
                listener.onDeviceDisconnected(device);
            }
        }
    }

    /**
     * The reason string only labels the pool task and the timing log.
     */
    private void closeSocketAsync(BluetoothSocket socket, String reason) {
        if (EfixPatchProxy.proxyTwoArgs(socket, reason, this, 409).isSupported) {
            return;
        }
        if (socket == null) {
            return;
        }
        // 使用ThreadPool异步关闭socket
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterSocketManager#closeSocket#" + reason, new Runnable() {
            @Override
            public void run() {
                if (EfixPatchProxy.proxyNoArgs(this, 363).isSupported) {
                    return;
                }
                long start = SystemClock.elapsedRealtime();
                try {
                    socket.close();
                } catch (Exception e) {
                    Logger.e(TAG, e);
                } finally {
                    Logger.i(TAG, "closeSocket " + reason + " cost " + (SystemClock.elapsedRealtime() - start) + "ms");
                }
            }
        });
    }

    /**
     * Returns true at once when there is no socket. Otherwise socket and device are swapped to
     * null under socketLock, listeners and managers are told outside the lock, and the slow close
     * runs on the IO pool.
     */
    private boolean closeConnectAsync() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 406);
        if (patchResult.isSupported) {
            return (Boolean) patchResult.result;
        }
        Logger.i(TAG, "closeConnect async");

        BluetoothSocket oldSocket;
        BluetoothDevice oldDevice;
        synchronized (socketLock) {
            oldSocket = socket;
            if (oldSocket == null) {
                return true;
            }
            oldDevice = device;
            socket = null;
            device = null;
        }

        notifyDeviceDisconnected(oldDevice);
        PrinterSocketReadManager.getInstance().close();
        PrinterUpgradeManager.getInstance().onDisconnect();
        closeSocketAsync(oldSocket, "closeConnect");
        return true;
    }

    /**
     * Closes inline, after the listeners are told. If the close throws, socket and device stay set
     * and the method returns false.
     */
    private boolean closeConnectLegacy() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 407);
        if (patchResult.isSupported) {
            return (Boolean) patchResult.result;
        }
        Logger.i(TAG, "closeConnect legacy");
        if (socket != null) {
            try {
                notifyDeviceDisconnected(device);
                socket.close();
                socket = null;
                device = null;
                PrinterSocketReadManager.getInstance().close();
                PrinterUpgradeManager.getInstance().onDisconnect();
            } catch (Exception e) {
                Logger.e(TAG, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the single-thread executor, so connect attempts run one at a time in the order they
     * were submitted.
     */
    private void connectSocket(DeviceConnectionListener connectListener, BluetoothDevice device) {
        if (EfixPatchProxy.proxyTwoArgs(connectListener, device, this, 410).isSupported) {
            return;
        }
        ResultCallback callback = new ResultCallback() {

            @Override
            public void accept(Object result) {
                onConnectResult((Boolean) result);
            }

            public void onConnectResult(Boolean result) {
                if (EfixPatchProxy.proxyOneArg(result, this, 362).isSupported) {
                    return;
                }
                Logger.i(TAG, "connectAfter " + result);
                PrintUtils.reportConnectResult(device, UnboxGuard.unboxBoolean(result), retryCount.get(), null);
                // A connection that another connect or a close replaced meanwhile is not reported as
                // connected.
                if (UnboxGuard.unboxBoolean(result) && PrinterSocketManager.this.device == device) {
                    onConnected(device, connectListener);
                } else {
                    if (connectListener != null) {
                        connectListener.onConnectResult(device, false);
                    }
                }
            }
        };
        // The socket is read once, so the connect below uses the one connect2 created even if
        // another call replaces the field meanwhile.
        BluetoothSocket currentSocket = socket;
        // A newer connect2 or a close changed the target while this task waited in the queue, so
        // failure is reported and no connect is made.
        if (PrinterSocketManager.this.device != device) {
            if (connectListener != null) {
                connectListener.onConnectResult(device, false);
            }
            return;
        }
        try {
            // Discovery is cancelled before connecting, because an ongoing Bluetooth scan slows
            // down or breaks RFCOMM connects.
            PrinterManager.getInstance().cancelDiscovery();
            Logger.i(TAG, "PrinterSocketManager  mBluetoothSocket  connect");

            currentSocket.connect();
            listener.connect(device, callback);
        } catch (Exception e) {
            Logger.e(TAG, e);
            PrintUtils.reportConnectResult(device, false, retryCount.get(), false);
            // Fallback: the hidden createRfcommSocket(int) method is called by reflection for
            // channel 1. The new socket replaces the field after the first one is queued for an
            // async close.
            try {
                Class<?> clazz = BluetoothDevice.class;
                Class<?>[] paramTypes = new Class<?>[] {int.class};
                Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[] {Integer.valueOf(1)};
                closeSocketAsync(currentSocket, "fallback");
                socket = (BluetoothSocket) m.invoke(device, params);
                socket.connect();
                listener.connect(device, callback);
            } catch (Throwable e2) {
                Logger.e(TAG, "2:" + Log.getStackTraceString(e2));
                
                // 检查重试次数是否超过限制，避免无限重试
                final boolean canRetry = retryCount.get() < 10 && !inBackground && PrinterSocketManager.this.device == device;
                
                // The boolean passed tells the listener whether another attempt follows, not
                // whether this one worked. Example: retryCount goes 0 to 9 while retrying, so the
                // eleventh failure in a row sees 10, passes false and sets the count back to 0.
                if (connectListener != null) {
                    connectListener.onConnectResult(device, canRetry);
                }
                PrintUtils.reportConnectResult(device, false, retryCount.get(), true);
                try {
                    socket.close();
                    // 未超过重试次数、未取消且仍是当前设备时才重试
                    if (canRetry) {
                        PLog.i(TAG, "conntect repeak time:" + retryCount.get());
                        retryCount.getAndIncrement();
                        // The retry goes back through connect2, which clears the old socket and
                        // queues a fresh connectSocket behind the task now running.
                        connect2(device, connectListener);
                    } else {
                        PLog.i(TAG, "conntect repeak 10 times reset 0");
                        retryCount.set(0);
                    }
                } catch (Exception e1) {
                    Logger.e(TAG, e1);
                }
            }
        }
    }

    /**
     * Success path: records the device, sets the retry count back to 0 and stores the printer
     * name. With the connect fix AB switch on, the reader and the upgrade manager get the socket
     * even when there is no listener; with it off, only when a listener is given. Listeners are
     * told last.
     */
    private void onConnected(final BluetoothDevice device, final DeviceConnectionListener connectListener) {
        if (EfixPatchProxy.proxyTwoArgs(device, connectListener, this, 404).isSupported) {
            return;
        }
        // This uses the device this connection was made for.
        PrinterManager.getInstance().setConnectedDevice(device);
        retryCount.set(0);
        StationPrefs.setPrinterName(device.getName());
        if (AbUtils.isPrinterConnectFixEnabled()) {
            PrinterSocketReadManager.getInstance().setSocket(socket);
            PrinterUpgradeManager.getInstance().onConnect(device);
            if (connectListener != null) {
                connectListener.onDisconnectResult(device);
                PrinterMacReporter.reportPrinterMac(device,connectListener);
            }
        } else {
            if (connectListener != null) {
                connectListener.onDisconnectResult(device);
                PrinterMacReporter.reportPrinterMac(device,connectListener);
                PrinterSocketReadManager.getInstance().setSocket(socket);
                PrinterUpgradeManager.getInstance().onConnect(device);
            }
        }
        notifyDeviceConnected(device);
    }

    /**
     * Public counterparts for events detected outside this class; null entries in the listener
     * list are skipped.
     */
    public void notifyRealDeviceDisconnected(BluetoothDevice device) {
        for (BluetoothListener listener : listeners) {
            if (listener != null) {
                listener.onRealDeviceDisconnected(device);
            }
        }
    }

    public void notifyBluetoothChange(boolean state) {
        for (BluetoothListener listener : listeners) {
            if (listener != null) {
                listener.onBluetoothChange(state);
            }
        }
    }

    /**
     * A tracked socket is in the middle of a BluetoothPrinter write and counts as connected with
     * no probe, so no probe bytes are written during a print job.
     */
    public boolean checkConnection() {
        // 检查socket是否为null
        if (socket == null) {
            return false;
        }
        
        // 检查socket是否在已连接的Socket列表中
        if (isSocketTracked(socket)) {
            return true;
        }
        
        // 尝试发送空数据来检查连接状态
        try {
            // A zero-length write serves as the probe; if it throws, the whole connection is torn
            // down through close().
            byte[] data = new byte[0];
            socket.getOutputStream().write(data);
        } catch (Exception e) {
            close();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Duplicates are ignored, so a single remove clears the mark.
     */
    public void addConnectedSocket(BluetoothSocket socket) {
        if (!connectedSockets.contains(socket)) {
            connectedSockets.add(socket);
        }
    }

    public void removeConnectedSocket(BluetoothSocket socket) {
        connectedSockets.remove(socket);
    }

    public boolean isSocketTracked(BluetoothSocket socket) {
        return connectedSockets.contains(socket);
    }
    /**
     * removeBond is a hidden BluetoothDevice method reached by reflection; any failure, a missing
     * method included, is logged and returns false.
     */
    public boolean removeBond(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond");
            return (Boolean) method.invoke(device);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return false;
    }

}
