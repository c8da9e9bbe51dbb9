/*
 * Gson model for the dialog list response: the JSON key result maps to a nested object whose
 * popup_list key holds the popup entries.
 */
package com.valdanor.station.home.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * <pre>
 *     Description: 弹窗列表返回实体
 * </pre>
 */
public class DialogListResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public DialogResult result;

    public class DialogResult {
        @SerializedName("popup_list")
        public List<PopupEntity> popupList;
    }

    /**
     * Prints result through DialogResult's inherited Object.toString, since DialogResult does not
     * override it.
     */
    @Override
    public String toString() {
        return "DialogListResponse{" +
                "result=" + result +
                '}';
    }
}
