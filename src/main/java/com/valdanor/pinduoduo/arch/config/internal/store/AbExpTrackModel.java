/*
 * Serializable model of one match-log entry, holding the four strings page_sn, page_el_sn, op and
 * sub_op. AbExpTrackModelAdapter or Gson fills it through the same key names.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AbExpTrackModel implements Serializable  {
    @SerializedName("page_sn")
    private String pageSn;
    @SerializedName("page_el_sn")
    private String pageElSn;
    @SerializedName("op")
    private String op;
    @SerializedName("sub_op")
    private String subOp;

    public String getPageSn() {
        return pageSn;
    }

    public void setPageSn(String pageSn) {
        this.pageSn = pageSn;
    }

    public String getPageElSn() {
        return pageElSn;
    }

    public void setPageElSn(String pageElSn) {
        this.pageElSn = pageElSn;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getSubOp() {
        return subOp;
    }

    public void setSubOp(String subOp) {
        this.subOp = subOp;
    }

    /**
     * Each field is printed in quotes, so a null field shows as 'null'.
     */
    @Override
    public String toString() {
        return "ABExpTrackModel{" +
                "pageSn='" + pageSn + '\'' +
                ", pageElSn='" + pageElSn + '\'' +
                ", op='" + op + '\'' +
                ", subOp='" + subOp + '\'' +
                '}';
    }
}
