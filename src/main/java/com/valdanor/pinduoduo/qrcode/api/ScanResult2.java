/*
 * Holds a format code, decoded content and an error code. Only the content can be read back.
 */
package com.valdanor.pinduoduo.qrcode.api;

public class ScanResult2 {

    private int format;
    private String content;
    private int errorCode;

    public ScanResult2(int format, String content, int errorCode) {
        this.format = format;
        this.content = content;
        this.errorCode = errorCode;
    }

    public String getContent() {
        return content;
    }


}
