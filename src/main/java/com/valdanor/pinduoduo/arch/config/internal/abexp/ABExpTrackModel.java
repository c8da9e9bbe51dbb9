/*
 * Holds one tracking entry of an AB experiment, which Gson reads from JSON under the
 * @SerializedName names page_sn, page_el_sn, op and sub_op. Each field is a plain string with a
 * getter and setter. A name absent from the JSON leaves its field null.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * <pre>
 *      {
 *          "page_sn":"",
 *          "page_el_sn":"",
 *          "op":"",
 *          "sub_op":""
 *      }
 * </pre>
 * AB实验track类型
 */
public class ABExpTrackModel implements Serializable {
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
     * Builds a debug string of all four fields; string concatenation turns a null field into the
     * word null.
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
