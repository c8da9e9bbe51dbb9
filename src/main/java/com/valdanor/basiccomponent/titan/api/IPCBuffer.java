/*
 * Carries a byte payload across processes as a Parcelable. When the threshold is non-negative and
 * the payload is longer than it, writeToParcel copies the bytes into a MemoryFile and parcels a
 * duplicated descriptor instead of the array; the Parcel constructor reads it back and counts
 * failed reads in a process-wide counter behind isHealthy. The default threshold is loaded lazily
 * from configuration and kept current by a listener. Separate static helpers keep per-connection
 * entries in a key-value store and emit send and received metrics. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class IPCBuffer implements Parcelable {

    public static final String TAG = "IPCBuffer";

    /**
     * Values for the "event" tag in report(); send and received come from recordSend and
     * recordReceived, the success and fail events from the shared-memory write and read paths.
     */
    public static final String EVENT_RECEIVED = "received";
    public static final String EVENT_SEND = "send";

    public static final String EVENT_READ_SUCCESS = "read_succ";
    public static final String EVENT_WRITE_SUCCESS = "write_succ";

    public static final String EVENT_READ_FAIL = "read_fail";
    public static final String EVENT_WRITE_FAIL = "write_fail";

    /**
     * Incremented on a null descriptor, a short read or a read exception, and never reset here, so
     * once it reaches 2 isHealthy stays false for the life of the process.
     */
    private static final AtomicInteger READ_ERROR_COUNT = new AtomicInteger(0);

    /**
     * Flips once per process, so the stale-entry sweep in recordSend runs only on its first call.
     */
    private static final AtomicBoolean firstSend = new AtomicBoolean(false);
    /**
     * Holds connId to "pid|useIPCBuffer" strings written by recordSend; opened once when the class
     * loads.
     */
    private static final StoreFactory.Store mKV;

    static {
        mKV = StoreManager.getInstance().getStore(TAG, true);
    }

    /**
     * Counts of 0 or 1 failed reads give true, and 2 or more give false.
     */
    public static boolean isHealthy() {
        return READ_ERROR_COUNT.get() < 2;
    }

    /**
     * Guards the one-time configuration lookup and listener registration in
     * getIPCBufferThresholdValue.
     */
    private static final AtomicBoolean isIPCBufferConfigInit = new AtomicBoolean(false);

    /**
     * A value of -1 keeps the shared-memory path off, because writeToParcel requires a threshold
     * of 0 or more; the config listener rewrites it.
     */
    public static long THRESHOLD = -1L;

    /**
     * The caller that wins compareAndSet reads "titan.ipcbuffer" with "-1" as the default and
     * registers the listener; every later call just returns the cached THRESHOLD.
     */
    public static long getIPCBufferThresholdValue() {

        if (isIPCBufferConfigInit.compareAndSet(false, true)) {

            String ipcBufferConfig = Configuration.getInstance().getConfiguration("titan.ipcbuffer", "-1");
            Logger.i(TAG, "init ipc buffer config:" + ipcBufferConfig);
            THRESHOLD = parseLong(ipcBufferConfig, -1L);

            Configuration.getInstance().registerListener("titan.ipcbuffer", (key, oldVal, newVal) -> {

                // An unparsable new value keeps the previous threshold instead of resetting to -1,
                // e.g. "1024" followed by "abc" leaves 1024.
                if (!TextUtils.equals(oldVal, newVal)) {
                    THRESHOLD = parseLong(newVal, THRESHOLD);
                    Logger.i(TAG, "update ipc buffer config:%d", THRESHOLD);
                }
            });
        }

        return THRESHOLD;
    }

    /**
     * Returns the default for null, empty or unparsable input, e.g. "12x" logs the parse error and
     * returns defaultValue.
     */
    private static long parseLong(String content, long defaultValue) {
        try {
            if (!TextUtils.isEmpty(content)) {
                return Long.parseLong(content);
            }
        } catch (Exception e) {
            PLog.i(TAG, "parseLong error:%s", SafeCalls.getMessage(e));
        }
        return defaultValue;
    }

    /**
     * May be null; bytesLength is then 0 and only the inline path can be taken.
     */
    private final byte[] bytes;
    private final int bytesLength;
    private final String name;
    /**
     * Set per instance and written into the parcel, so the receiving side reports with the same
     * threshold.
     */
    private final long threshold;
    /**
     * Decided at write time and sent as a flag byte; the receiving constructor branches on it.
     */
    private boolean isUseSharedMemory;

    public IPCBuffer(String title, byte[] bytes, long threshold) {
        this.bytesLength = bytes == null ? 0 : bytes.length;
        this.threshold = threshold;
        this.bytes = bytes;
        // Builds a name unique per object, e.g. title "req" with hash 12345 gives "req_12345"; it
        // names the MemoryFile and the metric.
        if (title != null && !title.isEmpty()) {
            this.name = title + "_" + SafeCalls.objectHashCode(this);
        } else {
            this.name = "" + SafeCalls.objectHashCode(this);
        }

        Logger.i(TAG, "create:name:" + name + " length:" + bytesLength);
    }

    /**
     * Reads in exactly the order writeToParcel writes: long, int, string, flag byte, then either a
     * descriptor or an inline array. A failed shared-memory read leaves bytes null.
     */
    protected IPCBuffer(Parcel in) {
        threshold = in.readLong();
        bytesLength = in.readInt();
        name = in.readString();
        isUseSharedMemory = in.readByte() != 0;
        if (isUseSharedMemory) {
            ParcelFileDescriptor parcelFileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
            bytes = readFromSharedMemory(parcelFileDescriptor);
        } else {
            bytes = in.createByteArray();
        }

        Logger.i(TAG, "Parcel read name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength, isUseSharedMemory);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(threshold);
        dest.writeInt(bytesLength);
        dest.writeString(name);
        ParcelFileDescriptor fileDescriptor = null;
        // For example, threshold 1024 sends a 2000-byte payload through shared memory and a
        // 1024-byte one inline; threshold -1 always sends inline.
        if (threshold >= 0 && bytesLength > threshold && bytes != null) {
            // use shared memory
            fileDescriptor = writeToSharedMemory(bytes, name, bytes.length);
            // If writeToSharedMemory returns null, the flag is false and the bytes go inline
            // instead.
            isUseSharedMemory = fileDescriptor != null;
        } else {
            isUseSharedMemory = false;
        }

        // The flag has to come before the payload because the reader picks the payload form from
        // it.
        dest.writeByte((byte) (isUseSharedMemory ? 1 : 0));
        if (isUseSharedMemory) {
            dest.writeParcelable(fileDescriptor, flags);
            // Closes this side's descriptor once it has been written to the parcel; close errors
            // are reported rather than thrown.
            tryCloseFileDescriptor(fileDescriptor);
        } else {
            dest.writeByteArray(bytes);
        }

        Logger.i(TAG, "Parcel write name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength, isUseSharedMemory);
    }

    /**
     * Ignores null; a failure to close becomes an error report, so writeToParcel never throws from
     * here.
     */
    private void tryCloseFileDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (Throwable throwable) {
                ITracker.PMMReport()
                        .reportError(new ErrorReport.ErrorReportBuilder()
                                .withModule(30097)
                                .withErrorCode(101)
                                .withErrorMsg("parcelFileDescriptor finalize close error:" + SafeCalls.getMessage(throwable))
                                .build());
            }

        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required for Parcelable unmarshalling; each instance is built by the Parcel constructor.
     */
    public static final Creator<IPCBuffer> CREATOR = new Creator<IPCBuffer>() {
        @Override
        public IPCBuffer createFromParcel(Parcel in) {
            return new IPCBuffer(in);
        }

        @Override
        public IPCBuffer[] newArray(int size) {
            return new IPCBuffer[size];
        }
    };

    /**
     * Returns the internal array itself; null when the payload was null or the shared-memory read
     * failed.
     */
    public byte[] getBytes() {
        return bytes;
    }


    /**
     * Sends one custom metric whose only tag is the event; threshold, message, name and the
     * ipcbuffer flag go as string extras.
     */
    public static void report(String event, long threshold, String memoryName, String msg, boolean isIPCBuffer) {
        HashMap<String, String> dims = new HashMap<>();
        SafeCalls.put(dims, "event", event);
        HashMap<String, String> values = new HashMap<>();
        SafeCalls.put(values, "threshold", threshold + "");
        SafeCalls.put(values, "msg", msg);
        SafeCalls.put(values, "name", memoryName);
        SafeCalls.put(values, "ipcbuffer", isIPCBuffer + "");
        CustomReport metric = new CustomReport.CustomReportBuilder()
                .setReportId(90354L)
                .setTags(dims)
                .setExtras(values)
                .build();
        ITracker.PMMReport().reportCustom(metric);
    }

    /**
     * Fixes isIPCBuffer to true; the shared-memory read and write paths use this form.
     */
    public static void report(String event, long threshold, String memoryName, String msg) {
        report(event, threshold, memoryName, msg, true);
    }


    /**
     * Gets the MemoryFile's descriptor through reflection on getFileDescriptor, writes the
     * content, then returns a dup of that descriptor. The MemoryFile is closed in finally, but the
     * duplicate stays open, so the receiver can still read the region. Any failure returns null
     * and reports write_fail.
     */
    private ParcelFileDescriptor writeToSharedMemory(byte[] content, String title, int length) {
        MemoryFile memoryFile = null;
        try {
            memoryFile = new MemoryFile(title, length);
            Method getFileDescriptor = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fileDescriptor = (FileDescriptor) getFileDescriptor.invoke(memoryFile);
            if (fileDescriptor == null) {
                Logger.e(TAG, "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                report(EVENT_WRITE_FAIL, threshold, title, "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                return null;
            }
            // Copies from offset 0 of content to offset 0 of the shared region.
            memoryFile.writeBytes(content, 0, 0, content.length);
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.dup(fileDescriptor);
            report(EVENT_WRITE_SUCCESS, threshold, title, "write success");
            return parcelFileDescriptor;
        } catch (Exception e) {
            String message = "createParcelFileDescriptor e:" + e;
            Logger.e(TAG, message);
            report(EVENT_WRITE_FAIL, threshold, title, message);
            return null;
        } finally {
            if (memoryFile != null) {
                memoryFile.close();
            }
        }
    }

    /**
     * 读
     */
    private byte[] readFromSharedMemory(ParcelFileDescriptor parcelFileDescriptor) {

        // A missing descriptor counts as a read failure, just like a short read.
        if (parcelFileDescriptor == null) {
            String msg = "read name:" + name + " parcelFileDescriptor is null, return null.";
            Logger.i(TAG, msg);
            report(EVENT_READ_FAIL, threshold, name, msg);
            READ_ERROR_COUNT.incrementAndGet();
            ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder()
                    .withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg(msg).build());
            return null;
        }

        // Closing this stream also closes the parcelled descriptor; the finally block does that on
        // every path.
        ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);

        // Sized from the length the writer sent, so the region must hold exactly that many bytes.
        byte[] buf = new byte[bytesLength];
        try {
            // Makes a single read call; if it returns fewer bytes than expected, e.g. 2048 of
            // 4096, the read fails and null is returned.
            int read = autoCloseInputStream.read(buf, 0, buf.length);

            if (read != buf.length) {
                String errorMsg = "read failed: length(" + read + ") not equals bytes length(" + bytesLength + ")";
                Logger.e(TAG, errorMsg);
                report(EVENT_READ_FAIL, threshold, name, errorMsg);
                READ_ERROR_COUNT.incrementAndGet();
                ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder()
                        .withModule(30097)
                        .withErrorCode(101)
                        .withErrorMsg(errorMsg).build());
                return null;
            } else {
                report(EVENT_READ_SUCCESS, threshold, name, "read success");
                return buf;
            }
        } catch (Exception e) {
            String errorMsg = "read failed: error:" + e;
            Logger.e(TAG, errorMsg);
            report(EVENT_READ_FAIL, threshold, name, errorMsg);
            READ_ERROR_COUNT.incrementAndGet();
            ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder()
                    .withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg(errorMsg).build());
            // After an exception null is returned, as in the short-read case.
            return null;
        } finally {
            try {
                autoCloseInputStream.close();
            } catch (Exception e) {
                Logger.e(TAG, "parcelFileDescriptor close error.");
            }
        }
    }

    @Override
    public String toString() {
        // Prints the full byte contents, so the output grows with the payload.
        return "IPCBuffer{" +
                "bytes=" + Arrays.toString(bytes) +
                ", bytesLength=" + bytesLength +
                ", isUseSharedMemory=" + isUseSharedMemory +
                ", name='" + name + '\'' +
                ", threshold=" + threshold +
                '}';
    }

    /**
     * On its first call in a process, reports and removes entries left by other processes, then
     * always stores connId as "pid|flag", e.g. pid 4321 with true gives "4321|true", replacing any
     * previous entry for that connId.
     */
    public static void recordSend(String connId,boolean useIPCBuffer) {
        if (firstSend.compareAndSet(false, true)) {
            try {
                String[] strings = mKV.getAllKeys();
                if (strings != null) {
                    int currentPid = android.os.Process.myPid();
                    for (String string : strings) {
                        String value = mKV.getString(string, "");
                        // Empty values are dropped without a report.
                        if (TextUtils.isEmpty(value)) {
                            mKV.remove(string);
                        } else {
                            // The pipe is escaped because split takes a regex.
                            String[] split = value.split("\\|");
                            // A value that does not split into exactly two parts is reported with
                            // false and removed.
                            boolean isUseIPCBuffer = false;
                            if (split.length == 2) {
                                // A non-numeric pid throws and ends the sweep in the catch below;
                                // firstSend is already true, so the sweep does not retry.
                                int pid = Integer.parseInt(split[0]);
                                //exclude current process.
                                if (pid == currentPid) {
                                    // Entries from the current process stay in the store and are
                                    // not reported.
                                    continue;
                                }
                                isUseIPCBuffer = Boolean.parseBoolean(split[1]);
                            }
                            report(EVENT_SEND, 0, string, EVENT_SEND, isUseIPCBuffer);
                            mKV.remove(string);
                            PLog.i(TAG, "report send:%s", string);
                        }
                    }
                } else {
                    PLog.i(TAG, "all keys is null.");
                }
            } catch (Exception e) {
                PLog.i(TAG, "recordSend error:%s", SafeCalls.getMessage(e));
            }
        }

        mKV.putString(connId, android.os.Process.myPid() + "|" +  useIPCBuffer);
        PLog.i(TAG, "recordSend:%s useIPCBuffer:%b", connId, useIPCBuffer);
    }

    /**
     * Reads an int stored under connId with -1 as the default; only a value other than -1 triggers
     * a received report and removal of the entry. The call is logged either way.
     */
    public static void recordReceived(String connId, boolean useIPCBuffer) {
        int defaultValue = -1;
        int craftValue = mKV.getInt(connId, defaultValue);
        if (craftValue != defaultValue) {
            report(EVENT_RECEIVED, 0, connId, EVENT_RECEIVED, useIPCBuffer);
            mKV.remove(connId);
        }
        PLog.i(TAG, "recordReceived:%s useIPCBuffer:%b", connId, useIPCBuffer);
    }

}
