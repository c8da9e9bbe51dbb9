/*
 * Gson-mapped record of a message sent from an H5 page, holding the sender id, the recipient id
 * list and an extra-info object.
 */
package com.valdanor.pinduoduo.entity.im;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class H5SentMessages implements Serializable {
    private static final long serialVersionUID = 6062243120363262964L;
    @SerializedName("extra_info")
    private ExtraInfo extraInfo;
    @SerializedName("from_uin")
    private String fromUin;
    @SerializedName("to_uin_list")
    private List<String> toUinList;

    public H5SentMessages() {
    }

    public String getFromUin() {
        return this.fromUin;
    }

    public void setFromUin(String str) {
        this.fromUin = str;
    }

    public List<String> getToUinList() {
        // The lazily created list is stored in the field, so recipients added to the returned list
        // stay with this object. With no setter, adding to this list is the only way code can fill
        // it.
        if (this.toUinList == null) {
            this.toUinList = new ArrayList(0);
        }
        return this.toUinList;
    }

    public ExtraInfo getExtraInfo() {
        if (this.extraInfo == null) {
            this.extraInfo = new ExtraInfo();
        }
        return this.extraInfo;
    }

    /**
     * Has no fields of its own, so Gson writes it as an empty object.
     */
    public static class ExtraInfo implements Serializable {
        private static final long serialVersionUID = -3085422070225901701L;

        public ExtraInfo() {
        }
    }
}
