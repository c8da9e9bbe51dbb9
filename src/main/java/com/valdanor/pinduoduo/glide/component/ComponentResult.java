package com.valdanor.pinduoduo.glide.component;

/**
 * Holds component resource bytes; null or empty data counts as a miss.
 */
public class ComponentResult {
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
