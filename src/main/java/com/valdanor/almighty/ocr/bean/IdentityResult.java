/*
 * Holds the outcome of an identity-document OCR pass: a status plus the recognized name and
 * ID-number fields, each with its own text and location.
 */
package com.valdanor.almighty.ocr.bean;

public class IdentityResult {
    //姓名
    private OcrResult2 name;

    //身份证号
    private OcrResult2 id;

    /**
     * The constructor does not check name or id against the status, so either may be null for any
     * status.
     */
    private ResultCode status;

    public IdentityResult(ResultCode status, OcrResult2 name, OcrResult2 id) {
        this.status = status;
        this.name = name;
        this.id = id;
    }

    public OcrResult2 getName() {
        return name;
    }

    public OcrResult2 getId() {
        return id;
    }

    public ResultCode getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "IdentityResult{" +
                "name=" + name +
                ", id=" + id +
                ", status=" + status +
                '}';
    }
}
