package com.valdanor.pinduoduo.arch.foundation.internal.signing;

import java.io.EOFException;

import okio.Buffer;

/**
 * The value of one custom entry of the APK Signing Block; reads leave it unchanged.
 */
public class SignatureEntry {
    /**
     * Largest value read as text.
     */
    private static final long MAX_TEXT_SIZE = 1024 * 1024;

    private final Buffer value;

    public SignatureEntry(Buffer value) {
        this.value = value;
    }

    /**
     * Byte count of the value.
     */
    public long getOffset() {
        return value.size();
    }

    public long getLimit() {
        return MAX_TEXT_SIZE;
    }

    /**
     * The first byteCount bytes as UTF-8; "" when the value is shorter.
     */
    public String readString(long byteCount) {
        try {
            return value.clone().readUtf8(byteCount);
        } catch (EOFException e) {
            return "";
        }
    }

    /**
     * The whole value as UTF-8.
     */
    public String getContent() {
        return value.clone().readUtf8();
    }
}
