/*
 * Gson model for the poll query response: result carries the popup list, of which only the first
 * item is handled, and nextPollInterval in seconds, which the delegate multiplies by 1000.
 */
package com.valdanor.station.base.poll_dialog;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 弹窗V3轮询接口返回
 */
public class DialogListResponseV3 extends StationBaseHttpEntity {
    @SerializedName("result")
    public DialogListResult result;

    @NonNull
    @Override
    public String toString() {
        return "DialogListResponse{" + "result=" + result + '}';
    }

    public class DialogListResult {
        @SerializedName("popup_list")
        public List<DialogContentEntityV3> popupList;
        @SerializedName("next_poll_interval")
        public long nextPollInterval;
    }
}
