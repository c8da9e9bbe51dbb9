/*
 * Immutable pair of hosts for one upload: one used to obtain signatures and one used to send the
 * file. Instances come only from ApplicationHostBuilder. Its create() returns an empty builder,
 * the chained setters fill the two hosts, and build() copies them into a new entity. Any host that
 * is never set stays null.
 */
package com.valdanor.pinduoduo.common.upload.entity;

/**
 * 上传服务host实体
 */
public class ApplicationHostEntity {

    private String signatureHost;
    private String uploadHost;

    private ApplicationHostEntity() {
    }

    private ApplicationHostEntity(ApplicationHostBuilder builder) {
        this.signatureHost = builder.signatureHost;
        this.uploadHost = builder.uploadHost;
    }

    public String getSignatureHost() {
        return signatureHost;
    }

    public String getUploadHost() {
        return uploadHost;
    }

    @Override
    public String toString() {
        // The log text labels the fields applicationSignatureHost and applicationUploadHost rather
        // than by their field names, so log searches must use those labels.
        return "ApplicationHostEntity{" +
                "applicationSignatureHost=" + signatureHost +
                "\', applicationUploadHost=" + uploadHost +
                '}';
    }

    public static class ApplicationHostBuilder {


        private String signatureHost;
        private String uploadHost;

        private ApplicationHostBuilder() {
        }

        public static ApplicationHostBuilder create() {
            return new ApplicationHostBuilder();
        }

        public ApplicationHostBuilder setSignatureHost(String signatureHost) {
            this.signatureHost = signatureHost;
            return this;
        }

        public ApplicationHostBuilder setUploadHost(String uploadHost) {
            this.uploadHost = uploadHost;
            return this;
        }

        public ApplicationHostEntity build() {
            return new ApplicationHostEntity(this);
        }
    }
}
