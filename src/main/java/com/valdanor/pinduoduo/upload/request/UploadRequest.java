/*
 * Holds what one upload needs: a url, a file name with a byte array, a path, an object key with a
 * content type, form fields, query parameters, an optional UploadPart, a multi-valued header map,
 * a resumable flag and a tag. It is made only through Builder.create() and build(). Both string
 * maps are copied into the request's own maps, while the array, part and header map are passed by
 * reference. Nothing is validated, so every field except the two string maps may be null.
 */
package com.valdanor.pinduoduo.upload.request;

import com.valdanor.pinduoduo.upload.part.UploadPart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadRequest {

    /**
     * Created here and final, so both maps exist even when the builder setters are never called.
     */
    private final HashMap<String, String> formFields = new HashMap<>();
    private final Map<String, String> queryParams = new HashMap<>();
    private String url;
    private String fileName;
    private byte[] data;
    private String objectKey;
    private String contentType;
    private String path;
    private UploadPart part;
    private HashMap<String, List<String>> multiHeaders;
    private boolean resumable;
    private String tag;

    private UploadRequest() {

    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getContentType() {
        return contentType;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the internal map itself, so changes a caller makes to it show up in the request.
     */
    public HashMap<String, String> getFormFields() {
        return formFields;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public UploadPart getPart() {
        return part;
    }

    /**
     * Null unless setMultiHeaders was given a map, since the builder starts it at null.
     */
    public HashMap<String, List<String>> getMultiHeaders() {
        return multiHeaders;
    }

    public boolean isResumable() {
        return resumable;
    }

    public String getTag() {
        return tag;
    }

    public static final class Builder {

        private final HashMap<String, String> formFields = new HashMap<>();
        private final Map<String, String> queryParams = new HashMap<>();
        private String url;
        private String fileName;
        private byte[] data;
        private String objectKey;
        private String contentType;
        private String path;
        private UploadPart part;
        private HashMap<String, List<String>> multiHeaders = null;
        private boolean resumable;
        private String tag;

        private Builder() {

        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Name and bytes are set together, and a later call replaces both.
         */
        public Builder setFileData(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setObjectKeyAndContentType(String objectKey, String contentType) {
            this.objectKey = objectKey;
            this.contentType = contentType;
            return this;
        }

        /**
         * Replaces anything an earlier call set rather than merging with it. The entries are
         * copied, so later changes to the passed map do not reach the builder, and a null map
         * makes putAll throw NullPointerException.
         */
        public Builder setFormFields(HashMap<String, String> formFields) {
            this.formFields.clear();
            this.formFields.putAll(formFields);
            return this;
        }

        public Builder setQueryParams(Map<String, String> queryParams) {
            this.queryParams.clear();
            this.queryParams.putAll(queryParams);
            return this;
        }

        public Builder setPart(UploadPart part) {
            this.part = part;
            return this;
        }

        /**
         * Stored by reference, unlike form fields and query parameters.
         */
        public Builder setMultiHeaders(HashMap<String, List<String>> multiHeaders) {
            this.multiHeaders = multiHeaders;
            return this;
        }

        public Builder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Copies the map entries again, so one builder can produce several requests whose string
         * maps are independent, while they share the same array, part and header map.
         */
        public UploadRequest build() {
            UploadRequest uploadRequest = new UploadRequest();
            uploadRequest.url = this.url;
            uploadRequest.fileName = this.fileName;
            uploadRequest.data = this.data;
            uploadRequest.objectKey = this.objectKey;
            uploadRequest.contentType = this.contentType;
            uploadRequest.path = this.path;
            uploadRequest.formFields.putAll(this.formFields);
            uploadRequest.queryParams.putAll(this.queryParams);
            uploadRequest.part = this.part;
            uploadRequest.multiHeaders = this.multiHeaders;
            uploadRequest.resumable = this.resumable;
            uploadRequest.tag = this.tag;
            return uploadRequest;
        }
    }
}
