/*
 * Carries a byte array across a Parcel, sending it either inline or through a shared-memory file
 * descriptor built on MemoryFile. writeToParcel writes, in order, threshold, length, name, a
 * one-byte mode flag, then either the descriptor or the array, and the Parcel constructor reads
 * them back in the same order. Shared memory is used only when the length exceeds a non-negative
 * threshold and the descriptor can be created; otherwise the write falls back to inlining. Write
 * and read outcomes are sent as events through reportEvent, and each failure raises a static
 * counter shared by all instances that isSharedMemoryAllowed consults.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IPCBuffer implements Parcelable {

    private static final String TAG = "IPCBuffer";
    /**
     * Counts shared-memory write and read failures across every instance in the process; it is
     * only ever incremented.
     */
    private static final AtomicInteger failCount = new AtomicInteger(0);
    private final byte[] bytes;
    private final int bytesLength;

    // send byteArray via sharedMemory or stream
    private boolean isUseSharedMemory;
    private final String name;
    private final long threshold;

    /**
     * Reads fields in exactly the order writeToParcel writes them; in shared-memory mode bytes is
     * null when the descriptor is missing or the read comes up short.
     */
    protected IPCBuffer(Parcel in) {
        threshold = in.readLong();
        bytesLength = in.readInt();
        name = in.readString();
        isUseSharedMemory = in.readByte() != 0;
        if (isUseSharedMemory) {
            ParcelFileDescriptor fileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
            bytes = readFromDescriptor(fileDescriptor);
        } else {
            bytes = in.createByteArray();
        }
        Logger.i(TAG, "Parcel read name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength, isUseSharedMemory);
    }

    /**
     * A null array gives a length of 0. The name gets a suffix from SafeCalls.hashCodeOf(this), so
     * "req" becomes "req_" plus that value, and an empty name is just the value.
     */
    public IPCBuffer(String name, byte[] bytes, long threshold) {
        this.bytesLength = bytes == null ? 0 : bytes.length;
        this.threshold = threshold;
        this.bytes = bytes;
        if (TextUtils.isEmpty(name)) {
            this.name = String.valueOf(SafeCalls.hashCodeOf(this));
        } else {
            this.name = name + "_" + SafeCalls.hashCodeOf(this);
        }
        Logger.i(TAG, "create:name:" + this.name + " length:" + bytesLength);
    }


    public byte[] getBytes() {
        return bytes;
    }

    /**
     * true allow to use create shared memory, false not use shared memory
     */
    public static boolean isSharedMemoryAllowed() {
        // Two failures of any kind turn this false; for example, one failed write followed by one
        // failed read leaves the counter at 2.
        return failCount.get() < 2;
    }

    /**
     * The event goes in the tags map while threshold, msg and name go in the extras, all sent as
     * one custom report.
     */
    public static void reportEvent(String event, long threshold, String name, String msg) {
        Map<String, String> tags = new HashMap<>();
        SafeCalls.put(tags, "event", event);
        Map<String, String> extras = new HashMap<>();
        SafeCalls.put(extras, "threshold", threshold + "");
        SafeCalls.put(extras, "msg", msg);
        SafeCalls.put(extras, "name", name);
        CustomReport report = new CustomReport.CustomReportBuilder()
                .setReportId(90354L)
                .setTags(tags)
                .setExtras(extras)
                .build();
        ITracker.PMMReport().customReport(report);

    }

    /**
     * Close errors are reported rather than thrown, so writing the parcel continues.
     */
    private void closeDescriptor(ParcelFileDescriptor fileDescriptor) {
        if (fileDescriptor == null) {
            return;
        }
        try {
            fileDescriptor.close();
        } catch (Throwable e) {
            ITracker.PMMReport().errorReport(new ErrorReport.ErrorReportBuilder().withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg("parcelFileDescriptor finalize close error:" + SafeCalls.getMessage(e))
                    .build());
        }
    }

    /**
     * Returns null on any failure so the caller falls back to inlining, counting each failure. The
     * descriptor is obtained by reflection because MemoryFile does not expose it publicly. The
     * bytes are written, and a duplicate is returned so the region stays reachable after the
     * finally block closes the MemoryFile.
     */
    private ParcelFileDescriptor createSharedMemoryDescriptor(byte[] source, String name, int bytesLength) {
        MemoryFile memoryFile = null;
        try {
            memoryFile = new MemoryFile(name, bytesLength);
            Method getFileDescriptor = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fileDescriptor = (FileDescriptor) getFileDescriptor.invoke(memoryFile);
            if (fileDescriptor == null) {
                Logger.e(TAG, "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                failCount.incrementAndGet();
                reportEvent("write_fail", threshold, name, "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                return null;
            }
            memoryFile.writeBytes(source, 0, 0, source.length);
            ParcelFileDescriptor dup = ParcelFileDescriptor.dup(fileDescriptor);
            reportEvent("write_succ", threshold, name, "write success");
            return dup;
        } catch (Exception e) {
            String msg = "createParcelFileDescriptor e:" + e;
            Logger.e(TAG, msg);
            failCount.incrementAndGet();
            reportEvent("write_fail", threshold, name, msg);
            return null;
        } finally {
            if (memoryFile != null) {
                memoryFile.close();
            }
        }


    }

    /**
     * Returns the bytes only when one read fills exactly bytesLength. A short read or an exception
     * returns null.
     */
    @Nullable
    private byte[] readFromDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor == null) {
            String msg = "read name:" + name + " parcelFileDescriptor is null, return null.";
            Logger.i(TAG, msg);
            reportEvent("read_fail", threshold, name, msg);
            failCount.incrementAndGet();
            ITracker.PMMReport().errorReport(new ErrorReport.ErrorReportBuilder().withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg(msg)
                    .build());
            return null;
        }
        ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        // The buffer size comes from the length the writer put in the parcel, so that length must
        // match the bytes actually stored in shared memory.
        byte[] target = new byte[bytesLength];
        try {

            // A single read must fill the whole buffer; with bytesLength 4096 a read returning
            // 4000 is treated as a failure and returns null. A zero length reads 0 and succeeds
            // with an empty array.
            int readLength = autoCloseInputStream.read(target);
            if (readLength == bytesLength) {
                reportEvent("read_succ", threshold, name, "read success");
                return target;
            }
            String msg = "read failed: length(" + readLength + ") not equals bytes length(" + bytesLength + ")";
            Logger.e(TAG, msg);
            reportEvent("read_fail", threshold, name, msg);
            failCount.incrementAndGet();
            ITracker.PMMReport().errorReport(new ErrorReport.ErrorReportBuilder().withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg(msg)
                    .build());
            return null;
        } catch (Exception e) {
            String msg = "read failed: error:" + e;
            Logger.e(TAG, msg);
            reportEvent("read_fail", threshold, name, msg);
            failCount.incrementAndGet();
            ITracker.PMMReport().errorReport(new ErrorReport.ErrorReportBuilder().withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg(msg)
                    .build());
            return null;
        } finally {
            // Closing the AutoCloseInputStream also closes the underlying descriptor.
            try {
                autoCloseInputStream.close();
            } catch (Exception e) {
                Logger.e(TAG, "parcelFileDescriptor close error:%s", e);
            }
        }


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "IPCBuffer{" +
                "bytes=" + Arrays.toString(bytes) +
                ", bytesLength=" + bytesLength +
                ", isUseSharedMemory=" + isUseSharedMemory +
                ", name='" + name + '\'' +
                ", threshold=" + threshold +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        dest.writeLong(threshold);
        dest.writeInt(bytesLength);
        dest.writeString(name);
        // With threshold 1024, a 1024-byte array is sent inline and a 1025-byte array tries shared
        // memory; a negative threshold always sends inline. The mode field is reset on every
        // write, so it reflects the latest write only.
        if (threshold < 0 || bytesLength <= threshold || bytes == null) {
            isUseSharedMemory = false;
        } else {
            parcelFileDescriptor = createSharedMemoryDescriptor(bytes, name, bytes.length);
            isUseSharedMemory = parcelFileDescriptor != null;
        }

        // The reader uses this flag to choose between readParcelable and createByteArray.
        dest.writeByte((byte) (isUseSharedMemory ? 1 : 0));
        if (isUseSharedMemory) {
            dest.writeParcelable(parcelFileDescriptor, flags);
            // The local descriptor is closed once it has been written into the parcel, so this
            // side keeps no open handle after the write.
            closeDescriptor(parcelFileDescriptor);
        } else {
            dest.writeByteArray(this.bytes);
        }
        Logger.i(TAG, "Parcel write name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength, isUseSharedMemory);
    }

    @SuppressWarnings("unused")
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


}
