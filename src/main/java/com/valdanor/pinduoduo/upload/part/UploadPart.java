/*
 * Describes one slice of a file to upload: which file, where the slice starts, how many bytes, its
 * index and the buffer size to copy it with. Values are set through the Builder and copied as they
 * are. Fields never set stay 0 or null, and none is checked.
 */
package com.valdanor.pinduoduo.upload.part;

public class UploadPart {
    /**
     * 偏移量
     */
    private long offset;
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
     * PartRequestBody uses these values unchanged; it needs bufferSize above 0 and an offset the
     * file can be skipped to.
     */
    private UploadPart(Builder builder) {
        filePath = builder.filePath;
        partIndex = builder.partIndex;
        partSize = builder.partSize;
        bufferSize = builder.bufferSize;
        offset = builder.offset;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public int getPartSize() {
        return partSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Each setter returns the builder for chaining, and every build call gives a separate part
     * with the values held at that moment.
     */
    public static class Builder {

        private String filePath;
        private int partIndex;
        private int partSize;
        private int bufferSize;
        private long offset;

        public Builder setFilePath(final String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setPartIndex(final int partIndex) {
            this.partIndex = partIndex;
            return this;
        }

        public Builder setPartSize(final int partSize) {
            this.partSize = partSize;
            return this;
        }

        public Builder setBufferSize(final int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder setOffset(final long offset) {
            this.offset = offset;
            return this;
        }

        public UploadPart build() {
            return new UploadPart(this);
        }

    }
}
