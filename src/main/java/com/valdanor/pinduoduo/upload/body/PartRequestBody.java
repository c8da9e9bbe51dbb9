/*
 * Streams one slice of a file as a request body. It opens the file, skips to the part's offset,
 * then copies partSize bytes in chunks of at most bufferSize, handing each chunk to the sink as it
 * goes. Every detail of the slice is taken from the UploadPart at construction.
 */
package com.valdanor.pinduoduo.upload.body;

import okio.BufferedSink;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.upload.part.UploadPart;

import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PartRequestBody extends RequestBody {
    /**
     * part类型
     */
    private MediaType mediaType;
    /**
     * 文件路径
     */
    private String filePath;
    /**
     * 分块序号
     */
    private int partIndex;
    /**
     * 分块大小
     */
    private int partSize;

    /**
     * 缓存大小
     */
    private int bufferSize;

    /**
     * 偏移量
     */
    private long offset;

    public PartRequestBody(MediaType mediaType, UploadPart part) {
        this.mediaType = mediaType;
        this.filePath = part.getFilePath();
        this.partIndex = part.getPartIndex();
        this.partSize = part.getPartSize();
        this.bufferSize = part.getBufferSize();
        this.offset = part.getOffset();
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    /**
     * Reports partSize, the same count that writeTo sets out to copy.
     */
    @Override
    public long contentLength() {
        return partSize;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filePath);

            // A skip shorter than offset is treated as failure, so no bytes are sent from the
            // wrong position.
            if (offset != 0) {
                long skip = fileInputStream.skip(offset);
                if (skip != offset) {
                    throw new IOException("CustomInputStreamModel skip failed");
                }
            }

            // Ceiling division, so bufferSize must be above 0: partSize 10 and bufferSize 4 give 9
            // / 4 + 1 = 3 loops.
            int loopCount = (partSize - 1) / bufferSize + 1;
            Logger.i("galerie.upload.CustomInputStreamModel", "partIndex:%d, partSize:%d, offSet:%d, loopCount:%d", partIndex, partSize, offset, loopCount);

            int byteCount;
            byte[] bytes = new byte[bufferSize];
            for (int i = 0; i < loopCount; i++) {
                // Each loop asks for a full buffer except the last, which takes the remainder:
                // with the numbers above, 4, 4, then 10 - 4 * 2 = 2.
                int readCount = (i == loopCount - 1) ? (partSize - (bufferSize) * i) : bufferSize;
                byteCount = fileInputStream.read(bytes, 0, readCount);
                Logger.d("galerie.upload.CustomInputStreamModel", "loop:" + i + " byteCount:" + byteCount);
                sink.buffer().write(bytes, 0, byteCount);
                // Emitting complete segments every loop keeps buffered data from piling up across
                // loops.
                sink.emitCompleteSegments();
            }
        } finally {
            // Close errors are swallowed so they cannot replace an exception thrown by the copy.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
