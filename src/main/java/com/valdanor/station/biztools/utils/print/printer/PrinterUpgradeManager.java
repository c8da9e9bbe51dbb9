/*
 * Singleton that, once a printer connects, starts a background socket reader and then replays the
 * query commands from the last command response, collecting each command's replies. The collected
 * replies are posted to a report endpoint, whose answer may carry firmware ("rom") info that feeds
 * RomCallback and, when forceInstall is 1, an automatic upgrade. An upgrade downloads the file,
 * writes it whole over the printer socket, and polls the device until getPrinterType() returns 3,
 * with UpgradeListener instances told of each stage. The reader thread and the command thread
 * share readSemaphore and printerInfos, so replies land in the item of the command that is
 * waiting. Socket chunks framed by "a5"…"ff" are treated as print results and paired with queued
 * PrintCommandRecord entries.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import okio.ByteString;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.biztools.download.BaseDownloadInfo;
import com.valdanor.station.biztools.download.IrisDownloadTask;
import com.valdanor.station.biztools.utils.print.connection.CustomPrinterConnection;
import com.valdanor.station.biztools.utils.print.entity.CommandResponse;
import com.valdanor.station.biztools.utils.print.entity.PrinterReportResponse;
import com.valdanor.station.biztools.utils.print.c.PrintUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.PmmReportUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class PrinterUpgradeManager {

    private final String tag = "PrinterUpgradeManager";
    /**
     * Created for each command by the command thread and released by the reader thread once per
     * reply chunk; null when no command is waiting, so other chunks are not stored.
     */
    private Semaphore readSemaphore;
    private BluetoothDevice bluetoothDevice;
    /**
     * Firmware info from the last report response; startUpgrade needs it, and onDisconnect clears
     * it.
     */
    private PrinterReportResponse.Rom rom;
    /**
     * Set from the consumed command response; reportPrintResult sends nothing while it is empty.
     */
    private String deviceIdentifier;
    /**
     * Pending waiter for rom info, called when a report response carries a rom.
     */
    RomCallback romCallback;

    private List<UpgradeListener> listeners = new ArrayList<>();
    /**
     * One item per sent command; each reply is appended to the last item, and the list is sent as
     * printer_infos.
     */
    private List<PrinterInfoItem> printerInfos = new ArrayList<>();
    /**
     * Held to at most 5 records by addPrintRecord; each print-result frame takes the oldest one.
     */
    private Queue<PrintCommandRecord> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Set before the download starts, so a second startUpgrade call returns while one is running.
     */
    private boolean upgrading = false;
    private PrinterDevice connectedPrinter = null;

    private static final PrinterUpgradeManager INSTANCE = new PrinterUpgradeManager();

    public static PrinterUpgradeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Timing data for one print; print_time is computed as receive time minus startTime, and
     * writeTime is reported as it stands.
     */
    public static class PrintCommandRecord {
        public String command;
        public long writeTime;
        public long startTime;
    }

    /**
     * Progress values come only from notifyProgress: half the download's progress, then 50 once
     * the file is downloaded.
     */
    public interface UpgradeListener {
        void onProgress(long progress);

        void onSendSuccess();

        void onUpgradeSuccess();

        /**
         * 升级失败回调
         *
         * @param failedReason 失败原因。0：download失败；1：发送升级数据失败。
         */
        void onUpgradeFailed(int failedReason);
    }

    public interface RomCallback {
        void onResult(boolean hasNewVersion);
    }

    /**
     * The reader is started before the commands are sent, so replies to the first command can be
     * caught.
     */
    public void onConnect(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        Logger.i(tag, "onConnect");
        startSocketReader();
        requestCommands();
    }

    public boolean isDeviceIdentifierEmpty() {
        return TextUtils.isEmpty(deviceIdentifier);
    }

    /**
     * Clears only per-device data; upgrading, listeners, printerInfos and the record queue keep
     * their values.
     */
    public void onDisconnect() {
        Logger.i(tag, "onCloseConnect");
        deviceIdentifier = null;
        bluetoothDevice = null;
        rom = null;
        romCallback = null;
    }

    //rom 请求回调
    public void setRomCallback(RomCallback romCallback) {
        // When rom is already known, the callback is answered at once and not stored; otherwise
        // checkUpgrade's response calls it later.
        if (rom != null) {
            romCallback.onResult(rom.newVersion);
        } else {
            this.romCallback = romCallback;
        }
    }

    public void clearRomCallback() {
        this.romCallback = null;
    }

    /**
     * Null until a report response has supplied a rom.
     */
    public String getRomNote() {
        if (rom != null) {
            return rom.note;
        }
        return null;
    }


    private void requestCommands() {
        // The static response is taken and cleared, so each response is replayed only once.
        final CommandResponse response = CustomPrinterConnection.lastCommandResponse;
        //拿到响应者置空
        CustomPrinterConnection.lastCommandResponse = null;
        // Only a non-empty command list sets deviceIdentifier and resets printerInfos; otherwise
        // nothing is sent and checkUpgrade is not called.
        if (response != null && response.result != null && response.result.commands != null && NullSafeOps.size(response.result.commands) != 0) {
            deviceIdentifier = response.result.deviceIdentifier;
            printerInfos.clear();
            // Runs on an IO pool thread because each command blocks for up to 2 seconds waiting
            // for replies.
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterUpgradeManager#requestCommand", new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = NullSafeOps.iterator(response.result.commands);
                    while (iterator.hasNext()) {
                        CommandResponse.Command command = (CommandResponse.Command) iterator.next();
                        try {
                            // Creating jointCount permits and then taking them all leaves zero
                            // free; the reader releases one per chunk. For example, with
                            // jointCount 3, three chunks make tryAcquire(3) return at once, while
                            // two chunks make it wait the full 2000 ms and move on; its result is
                            // not checked.
                            readSemaphore = new Semaphore(command.jointCount);
                            readSemaphore.acquire(command.jointCount);
                            // The item is added before writing, because handleReadData appends
                            // replies to the last item in the list.
                            PrinterInfoItem item = new PrinterInfoItem();
                            item.command_type = command.type;
                            item.command_values = new LinkedList<>();
                            printerInfos.add(item);
                            // Decodes the hex command with okio; invalid hex throws, which is
                            // logged, and the loop goes on to the next command.
                            PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeBytes(ByteString.decodeHex(command.command).toByteArray());
                            readSemaphore.tryAcquire(command.jointCount, 2000, TimeUnit.MILLISECONDS);
                            // Cleared so later chunks are neither counted nor stored for this
                            // command.
                            readSemaphore = null;
                        } catch (Exception e) {
                            Logger.e(tag, e);
                        }
                    }
                    // Sends the collected replies once every command has been tried.
                    checkUpgrade();
                }
            });
        }
    }

    private void reportPrintResult(final String result, final long receiveTime) {
        // The oldest record is taken before the identifier check, so a frame that arrives without
        // an identifier still uses up one queued record.
        final PrintCommandRecord record = commandQueue.poll();
        if (TextUtils.isEmpty(deviceIdentifier)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        NullSafeOps.put(param, "device_identifier", deviceIdentifier);
        if (record != null) {
            NullSafeOps.put(param, "print_command", record.command);
            NullSafeOps.put(param, "write_time", record.writeTime + "");
            // For example, startTime 1000 and receiveTime 1350 give "350".
            NullSafeOps.put(param, "print_time", receiveTime - record.startTime + "");
        }

        //数据上报
        float printTime = record != null ? receiveTime - record.startTime : -1.0F;
        // printTime is -1 when no record was queued.
        reportPrintTiming(record, printTime, result);

        NullSafeOps.put(param, "result_status", result);

        Logger.i(tag, "reportPrinter param:" + param.toString());
        // Each callback only passes on to the JsonCallback base class; onSuccess goes through
        // onSuccessText to super.onSuccess.
        RequestUtil.postForm("/api/orion/post/device/print/report", null, param, new JsonCallback<String>() {

            public void onSuccessText(int statusCode, String responseStr) {
                super.onSuccess(statusCode, responseStr);
            }

            @Override
            public void onFailure(int code, String details) {
                super.onFailure(code, details);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                onSuccessText(statusCode, response);
            }
        });
    }

    /**
     * Sends tags and float metrics for one print; record-based values fall back to -1 or an empty
     * string when there is no record.
     */
    private void reportPrintTiming(PrintCommandRecord record, float printTime, String result_status) {
        HashMap<String, String> tagMap = new HashMap<>();
        NullSafeOps.put(tagMap, "device_id", deviceIdentifier);
        NullSafeOps.put(tagMap, "device_name", bluetoothDevice != null ? bluetoothDevice.getName() : "");
        NullSafeOps.put(tagMap, "print_command", record != null ? record.command : "");
        NullSafeOps.put(tagMap, "receive_data", result_status);

        HashMap<String, Float> map = new HashMap<>();
        NullSafeOps.put(map, "write_time", record != null ? (float) record.writeTime : -1.0F);
        NullSafeOps.put(map, "print_time", printTime);
        // speed_time is writeTime plus printTime, so writeTime 120 and printTime 350 give 470.
        NullSafeOps.put(map, "speed_time", record != null ? record.writeTime + printTime : -1.0F);
        // data_length is the character length of the command string, and 0 when there is none.
        NullSafeOps.put(map, "data_length", record != null && record.command != null ? (float) NullSafeOps.length(record.command) : 0.0F);
        PmmReportUtil.reportPmmAll(90682, new HashMap<>(), tagMap, new HashMap<>(), map);
    }


    /**
     * Runs the read loop on AsyncTask.THREAD_POOL_EXECUTOR, and it stops once read returns null or
     * a code other than SUCCESS.
     */
    private void startSocketReader() {
        new SocketReadTask(new SocketReadTask.ReadLoopCallback() {
            @Override
            public void readLoop() {
                byte[] bytes = new byte[1024];
                PrinterSocketReadManager.ReadResult readResult;
                while ((readResult = PrinterSocketReadManager.getInstance().read(bytes)) != null && readResult.code == PrinterSocketReadManager.ReadResult.SUCCESS) {
                    // Copies only the bytes read, so handleReadData gets an array of the exact
                    // length.
                    byte[] dst = new byte[readResult.length];
                    System.arraycopy(bytes, 0, dst, 0, readResult.length);
                    bytes = new byte[1024];
                    handleReadData(dst);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handleReadData(byte[] data) {
        Logger.i(tag, "read socket: " + PrintUtils.bytesToString(data));
        // The last hex string is found at index data.length - 1, so one string per byte is
        // expected.
        String[] hexStrings = PrintUtils.toHexStrings(data);
        StringBuilder buffer = new StringBuilder();
        for (String hexString : hexStrings) {
            buffer.append(hexString);
        }
        Logger.i(tag, "handlerPrinterData hexStrings:" + Arrays.toString(hexStrings));
        // A chunk whose first string is "a5" and whose last is "ff" counts as a print result; any
        // other chunk is a command reply, stored only while a command is waiting.
        if (NullSafeOps.equals("a5", hexStrings[0]) && NullSafeOps.equals("ff", hexStrings[data.length - 1])) {
            reportPrintResult(buffer.toString(), TimeStamp.getRealLocalTimeV2());
        } else if (readSemaphore != null) {
            if (NullSafeOps.size(printerInfos) != 0) {
                List<String> commandValues = NullSafeOps.get(printerInfos, NullSafeOps.size(printerInfos) - 1).command_values;
                if (commandValues != null) {
                    commandValues.add(buffer.toString());
                }
            }
            try {
                // Each read chunk releases one permit, so jointCount counts socket chunks as they
                // arrive.
                readSemaphore.release(1);
            } catch (Exception e) {
                Logger.i(tag, e);
            }
        }
    }

    /**
     * One entry per sent command: its type and its reply hex strings, in the order they arrived.
     */
    private static class PrinterInfoItem {
        String command_type;
        List<String> command_values;
    }

    public void checkUpgrade() {
        // A local copy, so onDisconnect clearing the field during this call has no effect here.
        final BluetoothDevice device = bluetoothDevice;
        if (device == null) return;
        Map<String, Object> param = new HashMap<>();
        NullSafeOps.put(param, "device_identifier", deviceIdentifier);
        NullSafeOps.put(param, "printer_name", device.getName());
        if (device != null && device.getAddress() != null) {
            // Colons are stripped and letters lowercased, so "1A:2B" becomes "1a2b".
            NullSafeOps.put(param, "mac", device.getAddress().replaceAll(":", "").toLowerCase());
        } else {
            Logger.e(tag, "checkUpgrade error: " + device);
            return;
        }
        try {
            // A serialization failure is only logged; the report is still posted without
            // printer_infos.
            param.put("printer_infos", new JSONArray(JsonUtil.toJson(printerInfos)));
        } catch (Exception e) {
            Logger.i(tag, e);
        }
        RequestUtil.postJsonMap("/api/orion/post-orion/device/printer/report", null, param,
                new JsonCallback<PrinterReportResponse>() {
                    @Override
                    public void onSuccess(int statusCode, PrinterReportResponse response) {
                        handleResponse(statusCode, response);
                    }

                    public void handleResponse(int statusCode, PrinterReportResponse response) {
                        super.onSuccess(statusCode, response);
                        if (response != null && response.result != null && response.result.rom != null) {
                            //设置rom在添加listener前面 不然通知不到
                            if (romCallback != null) {
                                romCallback.onResult(response.result.rom.newVersion);
                            }
                            rom = response.result.rom;
                            // A forced install starts an upgrade whose listener only logs;
                            // startUpgrade ignores this if an upgrade is already running.
                            if (rom.forceInstall == 1 && bluetoothDevice != null) {
                                Logger.i(tag, "forceInstall");
                                startUpgrade(new PrinterDevice(bluetoothDevice), new UpgradeListener() {
                                    @Override
                                    public void onProgress(long percent) {
                                        Logger.i(tag, "onProgress: " + percent);
                                    }

                                    @Override
                                    public void onSendSuccess() {
                                        Logger.i(tag, "onSendSuc");
                                    }

                                    @Override
                                    public void onUpgradeSuccess() {
                                        Logger.i(tag, "onUpgradeSuc");
                                    }

                                    @Override
                                    public void onUpgradeFailed(int reason) {
                                        Logger.i(tag, "onUpgradeFailed: " + reason);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String description) {
                        super.onFailure(statusCode, description);
                    }
                });

    }

    @Deprecated
    public void addPrintRecord(PrintCommandRecord printCommandRecord) {
        // When a sixth record is added, the oldest is dropped, so the queue holds at most 5.
        commandQueue.offer(printCommandRecord);
        if (commandQueue.size() > 5) {
            commandQueue.poll();
        }
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public PrinterDevice getConnectedPrinter() {
        return connectedPrinter;
    }

    /**
     * Returns without doing anything if an upgrade is running, or if rom or the listener is null.
     * Otherwise it registers the listener, marks the upgrade as running and starts the download,
     * which reports failure reason 0 if it fails.
     */
    public void startUpgrade(PrinterDevice device, UpgradeListener listener) {
        if (upgrading) {
            Logger.i(tag, "isUpgrading, just return");
            return;
        }

        if (rom == null || listener == null) {
            Logger.i(tag, "rom is null, just return");
            return;
        }

        addListener(listener);
        connectedPrinter = device;
        upgrading = true;
        IrisDownloadTask irisDownloadTask = new IrisDownloadTask(new BaseDownloadInfo(rom.md5, rom.downloadUrl),
                new IrisDownloadTask.DownloadListener2() {
                    @Override
                    public void onSuccess(final String filePath, BaseDownloadInfo downloadInfo) {
                        notifyProgress(50);
                        // Sends the firmware on a pool thread after a 100 ms delay, not on the
                        // download callback's thread.
                        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "PrinterUpgradeManager#onDownloadSuc",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        sendFirmwareFromPath(device, filePath, listener);
                                    }
                                }, 100L);
                    }

                    private Boolean sendFirmwareFromPath(PrinterDevice device, String filePath, UpgradeListener listener) {
                        return sendFirmware(device, new File(filePath), listener);
                    }

                    @Override
                    public void onProgress3(long progress) {
                        // Halves the download's progress, so the download fills the first half of
                        // the range.
                        notifyProgress(progress / 2);
                    }

                    @Override
                    public void onFailed() {
                        notifyUpgradeFailed(0);
                        resetUpgradeState();
                    }
                }, null);
        irisDownloadTask.download("");
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks and writes it in one writeBytes call.
     * Listeners are told of success or of failure reason 1 on a pool thread. true only means the
     * file was read and the write was tried; an exception reports reason 1 on this thread and
     * returns false.
     */
    private boolean sendFirmware(PrinterDevice device, File file, UpgradeListener listener) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            byte[] bytes = new byte[4096];
            int len;
            inputStream = new FileInputStream(file);
            outputStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            if (PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeBytes(outputStream.toByteArray())) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterUpgradeManager#upgrade", this::notifySendSuccess);
                // Starts polling the device to confirm that the upgrade finished.
                checkUpgradeFinished(device, 0);
            } else {
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterUpgradeManager#upgrade2", new Runnable() {
                    @Override
                    public void run() {
                        notifyUpgradeFailed(1);
                        resetUpgradeState();
                    }
                });
            }

            Logger.i(tag, "upgrade");
            return true;
        } catch (Exception e) {
            Logger.e(tag, e);
            notifyUpgradeFailed(1);
            resetUpgradeState();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Logger.e(tag, e);
            }
        }
        return false;
    }

    /**
     * Checks every 2000 ms; index runs from 0 to 29, so at most 30 checks (about 60 seconds) are
     * made. After that the state is reset without calling any listener.
     */
    private void checkUpgradeFinished(PrinterDevice device, int index) {
        if (index == 30) {
            Logger.i(tag, "more than 30 time, just return");
            resetUpgradeState();
            return;
        }

        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "PrinterUpgradeManager#checkConnect", new Runnable() {
            @Override
            public void run() {
                if (device.getPrinterType() == 3) {
                    Logger.i(tag, "disconnect, upgrade suc");
                    notifyUpgradeSuccess();
                    resetUpgradeState();
                } else {
                    checkUpgradeFinished(device, index + 1);
                }
            }
        }, 2000);
    }

    /**
     * Clearing listeners stops a finished upgrade's listeners from hearing about the next one;
     * connectedPrinter is kept.
     */
    private void resetUpgradeState() {
        upgrading = false;
        listeners.clear();
    }

    /**
     * Duplicates are allowed, and a listener added twice is called twice.
     */
    public void addListener(UpgradeListener listener) {
        listeners.add(listener);
    }

    void notifyProgress(long percent) {
        Iterator iterator = NullSafeOps.iterator(listeners);
        while (iterator.hasNext()) {
            ((UpgradeListener) iterator.next()).onProgress(percent);
        }
    }

    void notifySendSuccess() {
        Iterator iterator = NullSafeOps.iterator(listeners);
        while (iterator.hasNext()) {
            ((UpgradeListener) iterator.next()).onSendSuccess();
        }
    }

    void notifyUpgradeSuccess() {
        Iterator iterator = NullSafeOps.iterator(listeners);
        while (iterator.hasNext()) {
            ((UpgradeListener) iterator.next()).onUpgradeSuccess();
        }
    }

    void notifyUpgradeFailed(int reason) {
        Iterator iterator = NullSafeOps.iterator(listeners);
        while (iterator.hasNext()) {
            ((UpgradeListener) iterator.next()).onUpgradeFailed(reason);
        }
    }

}
