/*
 * Holds the result of ANR cause analysis: a cause type, which stays unknown until a parser sets
 * it, plus a cause text, an optional sub type and freeze note, and detail text that builds up
 * across appends. toString renders these as a labelled multi-line report and skips the empty
 * sections.
 */
package com.valdanor.pinduoduo.apm.anr.cause;

import android.text.TextUtils;

public class AnrCause {

    /**
     * Each constant's label is the same as its own name, so toString prints the same text as
     * name().
     */
    public enum CauseType {
        ANR_CAUSE_UNKNOWN("ANR_CAUSE_UNKNOWN"),

        HUGE_TASK("HUGE_TASK"),
        HUGE_MESSAGE("HUGE_MESSAGE"),
        REPEAT_MESSAGE("REPEAT_MESSAGE"),

        FREEZE_TASK("FREEZE_TASK");

        private final String label;

        CauseType(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private CauseType type = CauseType.ANR_CAUSE_UNKNOWN;

    public CauseType getType() {
        return type;
    }

    public void setType(CauseType type) {
        this.type = type;
    }


    private String cause;

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * Calling this marks the cause as a possible freeze even when freezeInfo is null; toString
     * then prints "MAY FREEZE:null".
     */
    public void setFreezeInfo(String freezeInfo) {
        this.mayFreeze = true;
        this.freezeInfo = freezeInfo;
    }

    private String freezeInfo;
    private String subType;
    private boolean mayFreeze = false;
    /**
     * Appends are joined with no separator, so callers must add their own newlines.
     */
    private StringBuilder detailInfo = new StringBuilder();

    public String getDetailInfo() {
        return detailInfo.toString();
    }

    public void appendDetailInfo(String info) {
        detailInfo.append(info);
    }


    /**
     * Example: type HUGE_TASK, no sub type, no freeze note, cause "x" and no details gives "ANR
     * CAUSE:\nTYPE:HUGE_TASK\nCAUSE:\nx\n". A null cause is printed as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ANR CAUSE:\n");

        sb.append("TYPE:");
        sb.append(type.toString());
        sb.append("\n");
        if (!TextUtils.isEmpty(subType)) {
            sb.append("SUB TYPE:");
            sb.append(subType);
            sb.append("\n");
        }
        if (mayFreeze) {
            sb.append("MAY FREEZE:");
            sb.append(freezeInfo);
            sb.append("\n");
        }

        sb.append("CAUSE:\n");
        sb.append(cause);
        sb.append("\n");

        String detail = getDetailInfo();
        if (!TextUtils.isEmpty(detail)) {
            sb.append("DETAIL INFO:\n");
            sb.append(detail);
        }

        return sb.toString();
    }
}
