/*
 * Result of initialising an upload: the upload id and the list of part URLs. Both are set through
 * UploadInitInfoBuilder's chained setters and copied by build(). The class exposes no getters, and
 * partUrls is stored by reference, so later changes to the caller's list show through.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import java.util.List;

public class UploadInitInfo {
    private String uploadId;
    private List<String> partUrls;

    private UploadInitInfo(UploadInitInfoBuilder builder) {
        this.uploadId = builder.uploadId;
        this.partUrls = builder.partUrls;
    }

    public static class UploadInitInfoBuilder {
        private String uploadId;
        private List<String> partUrls;

        public UploadInitInfoBuilder setUploadId(String uploadId) {
            this.uploadId = uploadId;
            return this;
        }

        public UploadInitInfoBuilder setPartUrls(List<String> partUrls) {
            this.partUrls = partUrls;
            return this;
        }

        public UploadInitInfo build() {
            return new UploadInitInfo(this);
        }
    }
}
