/*
 * Holds an AlmightyAiCode plus an integer bizCode and a message. The constructors chain from
 * (code) to (code, msg) to (code, bizCode, msg), so any constructor without a bizCode sets it to
 * 0.
 */
package com.valdanor.almighty.bean;

/**
 * unified status
 *
 */
public class AlmightyAiStatus {

    public final AlmightyAiCode code;
    public final int bizCode;
    public final String msg;
    /**
     * This is the only non-final field and can be assigned after construction. No constructor sets
     * it, so it starts null, and toString leaves it out.
     */
    public String subCode;

    public AlmightyAiStatus(final AlmightyAiCode code) {
        this(code, "");
    }

    public AlmightyAiStatus(final AlmightyAiCode code, final int bizCode, final String msg) {
        this.code = code;
        this.bizCode = bizCode;
        this.msg = msg;
    }

    public AlmightyAiStatus(final AlmightyAiCode code, final String msg) {
        this(code, 0, msg);
    }

    @Override
    public String toString() {
        return "AlmightyAiStatus{" +
                "code=" + code +
                ", bizCode=" + bizCode +
                ", msg='" + msg + '\'' +
                '}';
    }
}
