/*
 * Sends a byte array or a file as a request body at a capped rate by writing fixed-size segments
 * and sleeping 100 ms after each. A segment is 1024 * speedLimit / 10 bytes, so ten segments fill
 * one second of sleeps; speedLimit 200 gives 20480 bytes. The constructor used sets isFileBased,
 * which picks the array or the file for contentLength and writeTo.
 */
package com.valdanor.pinduoduo.upload.body;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import com.valdanor.core.log.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

public class SpeedLimitRequestBody extends RequestBody {

    private boolean isFileBased;
    private MediaType mediaType;
    private File file;
    private byte[] data;
    private long bytesPerSegment;
    private long dataLength;

    public SpeedLimitRequestBody(MediaType mediaType, File file, long speedLimit) {
        this.mediaType = mediaType;
        this.file = file;
        // Integer math: speedLimit must be at least 1, since 0 gives a segment of 0 bytes and
        // writeTo divides by this value.
        this.bytesPerSegment = 1024 * speedLimit / 10;
        this.isFileBased = true;
        Logger.i("GlobalFactory.SpeedLimit", "file speed limit:%d", speedLimit);
    }

    public SpeedLimitRequestBody(MediaType mediaType, byte[] data, long speedLimit) {
        this.mediaType = mediaType;
        this.data = data;
        this.dataLength = data.length;
        this.bytesPerSegment = 1024 * speedLimit / 10;
        this.isFileBased = false;
        Logger.i("GlobalFactory.SpeedLimit", "byte[] speed limit:%d", speedLimit);
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return isFileBased ? file.length() : dataLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (!isFileBased) {
            // Ceiling division: 50000 bytes at 20480 per segment give 49999 / 20480 + 1 = 3 loops,
            // writing 20480, 20480 and 9040 bytes.
            int loopCount = (int) ((dataLength - 1) / bytesPerSegment) + 1;
            int offset = 0;
            for (int i = 0; i < loopCount; i++) {
                try {
                    int byteCount = (int) Math.min(dataLength - offset, bytesPerSegment);
                    sink.buffer().write(data, offset, byteCount);
                    sink.emitCompleteSegments();
                    offset += byteCount;
                    Logger.d("GlobalFactory.SpeedLimit", "write bytes:%d, offset:%d, finish segment, sleep", byteCount, offset);
                    // The pause also follows the last segment, so the call lasts about loopCount *
                    // 100 ms.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.i("GlobalFactory.SpeedLimit", e.toString());
                    break;
                }
            }
            return;
        }

        Source source = null;
        try {
            source = Okio.source(file);
            long totalRead = 0;
            // bytes requested by the next read: the rest of the current segment
            long byteCount = bytesPerSegment;
            while (true) {
                long segmentBytes = 0;
                while (true) {
                    // A read can return fewer bytes than asked, so the inner loop keeps reading
                    // the rest of the segment; a 20480-byte segment read as 8192 then 12288 sleeps
                    // once.
                    long readCount = source.read(sink.buffer(), byteCount);
                    // End of file ends the body with no final sleep; the finally block still
                    // closes the source.
                    if (readCount == -1) {
                        return;
                    }
                    sink.emitCompleteSegments();
                    totalRead += readCount;
                    segmentBytes += readCount;
                    Logger.d("GlobalFactory.SpeedLimit", "realSpeedLimitBytes:%d, segmentBytes:%d, total bytes: %d", bytesPerSegment, segmentBytes, totalRead);
                    if (segmentBytes >= bytesPerSegment) {
                        Logger.d("GlobalFactory.SpeedLimit", "finish segment, sleep");
                        Thread.sleep(100);
                        byteCount = bytesPerSegment;
                        break;
                    } else {
                        byteCount = bytesPerSegment - segmentBytes;
                    }
                }
            }
        } catch (InterruptedException e) {
            Logger.i("GlobalFactory.SpeedLimit", e.toString());
        } finally {
            Util.closeQuietly(source);
        }
    }
}
