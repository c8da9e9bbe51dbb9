/*
 * Cuts an in-memory video buffer into numbered parts for upload. The constructor counts the parts
 * from the data length and chunkSize and records their numbers as a JSON array string.
 * readNextChunk then returns one slice per call, in order: full chunks first, then the remaining
 * bytes split between the last two parts. isLastChunk becomes true once the final slice has been
 * returned.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import com.valdanor.core.log.Logger;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoChunkCache {
    private byte[] data;
    private int chunkSize = 5 * 1024 * 1024;
    private int partIndex;
    private boolean resumable;
    private JSONObject extra;
    private boolean lastChunkRead;
    private int endPart;
    private int totalSize = 0;
    private int readOffset = 0;
    private int startPart;
    private int currentPart;
    private String partListStr;

    private VideoChunkCache(VideoChunkCacheBuilder builder) {
        this.data = builder.data;
        // The builder's endPart value is used as the first part number here. data must be non-null
        // and chunkSize non-zero, or the constructor throws.
        this.startPart = builder.endPart;
        this.partIndex = builder.partIndex;
        this.resumable = builder.resumable;
        this.chunkSize = builder.chunkSize;
        this.currentPart = this.startPart;
        this.totalSize = data.length;
        // endPart = startPart + ceil(totalSize / chunkSize) - 1. For example, 12 MiB with 5 MiB
        // chunks and startPart 1 gives endPart 3 and partListStr "[1,2,3]". Empty data still
        // counts as one part, because (0 - 1) / chunkSize truncates to 0.
        this.endPart = startPart + ((totalSize - 1) / chunkSize + 1) - 1;
        JSONArray partJsonArray = new JSONArray();
        for (int i = startPart; i <= endPart; i++) {
            partJsonArray.put(i);
        }
        this.partListStr = partJsonArray.toString();
        this.extra = builder.extra;
    }


    public byte[] readNextChunk() {
        byte[] targetByteArray;
        try {
            // Continuing the example, part 1 reads 0 to 5 MiB, part 2 reads half of the remaining
            // 7 MiB (5 to 8.5 MiB), and part 3 reads the final 3.5 MiB. With 8 MiB and 5 MiB
            // chunks, the two parts get 4 MiB each. An odd remainder gives the extra byte to the
            // last part.
            if (currentPart == endPart-1) {
                // 倒数第二块读取剩余数据的一半，其余留给最后一块
                int readByteSize = (totalSize - readOffset)/2;
                targetByteArray = Arrays.copyOfRange(data, readOffset, readOffset + readByteSize);
                Logger.i(TAG, "byte index from: %d to: %d", readOffset, readOffset + readByteSize);
                currentPart++;
                readOffset += readByteSize;
            } else if (currentPart == endPart) {
                // A single-part buffer comes straight here. currentPart and readOffset are not
                // advanced, so another call returns the same final slice again.
                targetByteArray = Arrays.copyOfRange(data, readOffset, totalSize);
                Logger.i(TAG, "byte index from: %d to: %d", readOffset, totalSize);
                lastChunkRead = true;
            } else {
                // 按固定块大小读取
                targetByteArray = Arrays.copyOfRange(data, readOffset, readOffset + chunkSize);
                Logger.i(TAG, "byte index from: %d to: %d", readOffset, readOffset + chunkSize);
                currentPart++;
                readOffset += chunkSize;
            }
            return targetByteArray;
        } catch (Exception e) {
            // Any failure while slicing is logged, and null is returned instead of a chunk.
            Logger.i(TAG, "readByteAndUpdateEntity failed: %s", e.toString());
            return null;
        }

    }

    public String getPartListStr() {
        return partListStr;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public boolean isResumable() {
        return resumable;
    }

    public boolean isLastChunk() {
        return lastChunkRead;
    }

    public JSONObject getExtra() {
        return extra;
    }

    private static final String TAG = "galerie.upload.VideoCacheEntity";

    public static class VideoChunkCacheBuilder {

        private byte[] data;
        private int chunkSize = 5 * 1024 * 1024;
        private int partIndex;
        private boolean resumable;
        private JSONObject extra;
        private int endPart;

        public VideoChunkCacheBuilder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public VideoChunkCacheBuilder setEndPart(int endPart) {
            this.endPart = endPart;
            return this;
        }

        public VideoChunkCacheBuilder setPartIndex(int partIndex) {
            this.partIndex = partIndex;
            return this;
        }


        public VideoChunkCacheBuilder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public VideoChunkCacheBuilder setChunkSize(int chunkSize) {
            this.chunkSize = chunkSize;
            return this;
        }

        public VideoChunkCacheBuilder setExtra(JSONObject extra) {
            this.extra = extra;
            return this;
        }
        public VideoChunkCache build() {
            return new VideoChunkCache(this);
        }
    }
}
