/*
 * An image task key that also carries a group id. The group id enters the digest, equality and
 * hash code, so the same request in two groups maps to two cache entries. ChatKeyGenerator also
 * reads it to prefix its file names.
 */
package com.bumptech.glide.load.engine.disk.impl;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.ImageTask;
import com.bumptech.glide.load.resource.e.ResourceTranscoder;
import com.bumptech.glide.load.trace.RequestTrace;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * 带分组的缓存键，groupId 参与磁盘缓存键的计算
 */
public class GroupedEngineKey extends ImageTask {

    private final String groupId;

    public GroupedEngineKey(
            String groupId,
            String id,
            Key signature,
            int width,
            int height,
            Options loadConfig,
            Options overrideConfig,
            String finalPath,
            Transformation transformation,
            ResourceTranscoder transcoder,
            Encoder sourceEncoder,
            RequestTrace.Info traceInfo) {
        super(id, signature, width, height, loadConfig, overrideConfig, finalPath, transformation, transcoder, sourceEncoder, traceInfo);
        // Null becomes an empty string, so the methods below use groupId without null checks.
        this.groupId = groupId == null ? "" : groupId;
    }

    @Override
    public void updateDigest(MessageDigest digest) throws UnsupportedEncodingException {
        super.updateDigest(digest);
        // These bytes are appended after the parent's digest input, so the resulting hash depends
        // on the group id as well.
        digest.update(groupId.getBytes("UTF-8"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class match means a plain ImageTask or any subclass never compares equal from
        // this side.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GroupedEngineKey that = (GroupedEngineKey) o;
        return super.equals(o)
                && groupId.equals(that.groupId);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + groupId.hashCode();
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        return super.toString()
                + ", groupId = " + groupId;
    }
}
