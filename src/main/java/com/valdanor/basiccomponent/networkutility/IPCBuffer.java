/*
 * Carries a byte array across a Parcel, sending it through an anonymous shared-memory region
 * instead of inline when its length exceeds a threshold. The public constructor holds the sender's
 * data. writeToParcel picks the route on each write and records it in a flag byte. The Parcel
 * constructor, reached through CREATOR, reads that flag and rebuilds the array from inline bytes
 * or from a received descriptor. Shared-memory write and read failures raise one static counter
 * shared by every instance in the process, and each outcome is sent as a custom event.
 */
package com.valdanor.basiccomponent.networkutility;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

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

    private final byte[] bytes;
    private final int bytesLength;
    /**
     * Not final because writeToParcel sets it on each write; on a received buffer it holds the
     * sender's choice.
     */
    private boolean useSharedMemory;
    private final String name;
    /**
     * A negative value turns shared memory off, and zero sends any non-empty array through it.
     */
    private final long threshold;
    /**
     * Counts failed shared-memory writes and reads across all instances; nothing in this class
     * resets it.
     */
    private static final AtomicInteger failCount = new AtomicInteger(0);

    // Shared memory is no longer considered usable after two failures
    public static boolean isSharedMemoryAvailable() {
        return failCount.get() < 2;
    }

    public IPCBuffer(String name, byte[] bytes, long threshold) {
        // A null array is recorded as length 0 and is always written inline, since the length and
        // null checks in writeToParcel both fail for it.
        bytesLength = bytes == null ? 0 : bytes.length;
        this.threshold = threshold;
        this.bytes = bytes;
        // Example: name "req" gives "req_" followed by the SafeCalls.hashCode value, while a null
        // or empty name gives only that value.
        if (name == null || name.isEmpty()) {
            this.name = "" + SafeCalls.hashCode(this);
        } else {
            this.name = name + "_" + SafeCalls.hashCode(this);
        }
        Logger.info("IPCBuffer", "create:name:" + this.name + " length:" + this.bytesLength);


    }

    protected IPCBuffer(Parcel in) {

        // Reads must follow writeToParcel's order exactly: threshold, length, name, flag, then
        // either a descriptor or an inline array.
        threshold = in.readLong();
        bytesLength = in.readInt();
        name = in.readString();
        useSharedMemory = in.readByte() != 0;

        if (useSharedMemory) {
            // bytesLength, read above, sizes the buffer that readBytes fills from this descriptor;
            // a null descriptor leaves bytes null.
            ParcelFileDescriptor parcelFileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
            bytes = readBytes(parcelFileDescriptor);
        } else {
            bytes = in.createByteArray();
        }
        Logger.info("IPCBuffer", "Parcel read name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength,
                useSharedMemory);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(threshold);
        dest.writeInt(bytesLength);
        dest.writeString(name);
        ParcelFileDescriptor parcelFileDescriptor = null;
        // Buffers larger than the threshold are passed through shared memory
        if (threshold >= 0 && bytesLength > threshold && bytes != null) {
            // Example: threshold 102400 and a 200000-byte array take this branch; if no descriptor
            // can be made, the flag stays false and the array is written inline below.
            parcelFileDescriptor = createParcelFileDescriptor(bytes, name, bytes.length);
            useSharedMemory = parcelFileDescriptor != null;
        } else {
            useSharedMemory = false;
        }

        dest.writeByte((byte) (useSharedMemory ? 1 : 0));

        if (useSharedMemory) {
            dest.writeParcelable(parcelFileDescriptor, flags);
            closeDescriptor(parcelFileDescriptor);
        } else {
            dest.writeByteArray(bytes);
        }
        Logger.info("IPCBuffer", "Parcel write name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength,
                useSharedMemory);
    }

    /**
     * Close failures are reported as errors and not thrown, so a write never fails at this step.
     */
    private void closeDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor == null) {
            return;
        }

        try {
            parcelFileDescriptor.close();
        } catch (Throwable e) {
            ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder()
                    .withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg("parcelFileDescriptor finalize close error:" + SafeCalls.getMessage(e))
                    .build());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances on the receiving side; newArray supports typed arrays
     * of buffers.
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
     * Returns the held array itself; on the receiving side it is null when a shared-memory read
     * failed.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Copies sourceBytes into a new MemoryFile and returns a duplicate of its descriptor, or
     * returns null after counting and reporting any failure.
     */
    private ParcelFileDescriptor createParcelFileDescriptor(byte[] sourceBytes, String name, int length) {

        MemoryFile memoryFile = null;
        try {
            memoryFile = new MemoryFile(name, length);
            // Looked up by reflection; a missing method or an invocation error lands in the catch
            // below.
            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fileDescriptor = (FileDescriptor) method.invoke(memoryFile);

            if (fileDescriptor == null) {
                Logger.error("IPCBuffer", "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                failCount.incrementAndGet();
                reportEvent("write_fail", threshold, name, "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                return null;
            }
            memoryFile.writeBytes(sourceBytes, 0, 0, sourceBytes.length);
            // dup gives a descriptor independent of the MemoryFile's own, so closing the
            // MemoryFile in finally does not close the one returned.
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.dup(fileDescriptor);
            reportEvent("write_succ", threshold, name, "write success");
            return parcelFileDescriptor;
        } catch (Exception e) {
            String errorMessage = "createParcelFileDescriptor e:" + e;
            Logger.error("IPCBuffer", errorMessage);
            failCount.incrementAndGet();
            reportEvent("write_fail", threshold, name, errorMessage);
            return null;
        } finally {
            if (memoryFile != null) {
                memoryFile.close();
            }
        }
    }

    /**
     * Fills a buffer of the sender's length with a single read from the descriptor and returns it
     * only when exactly bytesLength bytes arrive. A null descriptor, a short read or an exception
     * each count a failure, report it, and yield null.
     */
    private byte[] readBytes(ParcelFileDescriptor in) {
        byte[] buffer = null;
        if (in == null) {
            String errorMessage = "read name:" + name + " parcelFileDescriptor is null, return null.";
            Logger.info("IPCBuffer", errorMessage);
            reportEvent("read_fail", threshold, name, errorMessage);
            failCount.incrementAndGet();
            ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder()
                    .withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg(errorMessage)
                    .build());
            return buffer;
        }

        // AutoCloseInputStream closes the ParcelFileDescriptor when the stream is closed in
        // finally.
        ParcelFileDescriptor.AutoCloseInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(in);
        buffer = new byte[bytesLength];
        try {
            int length = inputStream.read(buffer);
            // Example: with bytesLength 200000, a read returning 65536 fails this check and falls
            // through to return null.
            if (length == bytesLength) {
                reportEvent("read_succ", threshold, name, "read success");
                return buffer;
            }


            String errorMessage = "read failed: length(" + length + ") not equals bytes length(" + bytesLength + ")";
            Logger.error("IPCBuffer", errorMessage);
            reportEvent("read_fail", threshold, name, errorMessage);
            failCount.incrementAndGet();
            ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder()
                    .withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg(errorMessage)
                    .build());
        } catch (Exception e) {
            String errorMessage = "read failed: error:" + e;
            Logger.error("IPCBuffer", errorMessage);
            reportEvent("read_fail", threshold, name, errorMessage);
            failCount.incrementAndGet();
            ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder()
                    .withModule(30097)
                    .withErrorCode(101)
                    .withErrorMsg(errorMessage)
                    .build());
            // After an exception null is returned rather than the partly filled buffer.
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                Logger.error("IPCBuffer", "parcelFileDescriptor close error:%s", e);
            }
        }
        return null;
    }


    /**
     * Sends a custom report with id 90354, tagged with the event name, with threshold, message and
     * name as extra fields.
     */
    public static void reportEvent(String event, long threshold, String name, String msg) {
        Map<String, String> tags = new HashMap<>();
        SafeCalls.put(tags, "event", event);
        Map<String, String> fields = new HashMap<>();
        SafeCalls.put(fields, "threshold", "" + threshold);
        SafeCalls.put(fields, "msg", msg);
        SafeCalls.put(fields, "name", name);
        CustomReport customAssertResp = new CustomReport.CustomReportBuilder().setReportId(90354L)
                .setTags(tags).setExtras(fields).build();
        ITracker.PMMReport().reportCustom(customAssertResp);

    }

    @Override
    public String toString() {
        // Prints every element of the array, so the output grows with the buffer size.
        return "IPCBuffer{" +
                "bytes=" + Arrays.toString(bytes) +
                ", bytesLength=" + bytesLength +
                ", isUseSharedMemory=" + useSharedMemory +
                ", name='" + name + '\'' +
                ", threshold=" + threshold +
                '}';
    }
}
