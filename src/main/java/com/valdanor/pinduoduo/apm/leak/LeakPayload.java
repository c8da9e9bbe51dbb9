/*
 * Holds one file URL string in a public field.
 */
package com.valdanor.pinduoduo.apm.leak;

public class LeakPayload {
    public String fileUrl;

    public LeakPayload(String url) {
        fileUrl = url;
    }
}
