/*
 * Holds the result of an image upload: the original image's URL, size, dimensions and ETag, plus
 * the same details for a processed version. Values are set on the builder, and build copies them
 * into a new response that has no setters. Only the URL, width and height have getters, and
 * toString prints all nine fields.
 */
package com.valdanor.pinduoduo.common.upload.entity;

/**
 * Entity class representing the response to image upload request
 */
public class ImageUploadResponse {

    private String url;
    private long width;
    private long height;
    private long size;
    private String eTag;
    /**
     * Details of the processed image, kept apart from the original image's values above.
     */
    private String processedUrl;
    private long processedWidth;
    private long processedHeight;
    private long processedSize;

    /**
     * Copies every builder field once; with no setters, a response never changes after build.
     */
    private ImageUploadResponse(ImageUploadResponseBuilder responseBuilder) {
        this.url = responseBuilder.url;
        this.width = responseBuilder.width;
        this.height = responseBuilder.height;
        this.eTag = responseBuilder.eTag;
        this.processedUrl = responseBuilder.processedUrl;
        this.size = responseBuilder.size;
        this.processedSize = responseBuilder.processedSize;
        this.processedHeight = responseBuilder.processedHeight;
        this.processedWidth = responseBuilder.processedWidth;
    }

    public String getUrl() {
        return url;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    /**
     * Prints every field, including the processed values, for logging.
     */
    @Override
    public String toString() {
        return "ImageUploadResponse{" +
                "url='" + url + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", size=" + size +
                ", eTag='" + eTag + '\'' +
                ", processedWidth='" + processedWidth + '\'' +
                ", processedHeight='" + processedHeight + '\'' +
                ", processedSize='" + processedSize + '\'' +
                ", processedUrl='" + processedUrl + '\'' +
                '}';

    }

    /**
     * Builder class responsible for building a valid @param ImageUploadResponse
     */
    public static class ImageUploadResponseBuilder {

        private String url;
        private long width;
        private long height;
        private long size;
        private String eTag;
        private String processedUrl;
        private long processedWidth;
        private long processedHeight;
        private long processedSize;

        /**
         * Private, so builders are made only through create.
         */
        private ImageUploadResponseBuilder() {
        }

        public static ImageUploadResponseBuilder create() {
            return new ImageUploadResponseBuilder();
        }

        /**
         * In the built response, unset numbers stay 0 and unset strings stay null.
         */
        public ImageUploadResponse build() {
            return new ImageUploadResponse(this);
        }

        public ImageUploadResponseBuilder withWidth(long width) {
            this.width = width;
            return this;
        }

        public ImageUploadResponseBuilder withUrl(String url) {
            this.url = url;
            return this;
        }

        public ImageUploadResponseBuilder withHeight(long height) {
            this.height = height;
            return this;
        }

        public ImageUploadResponseBuilder withETag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedUrl(String processedUrl) {
            this.processedUrl = processedUrl;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedSize(long processedSize) {
            this.processedSize = processedSize;
            return this;
        }

        public ImageUploadResponseBuilder withSize(long size) {
            this.size = size;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedHeight(long processedHeight) {
            this.processedHeight = processedHeight;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedWidth(long processedWidth) {
            this.processedWidth = processedWidth;
            return this;
        }
    }
}
