/*
 * Gson response model for a popup list request: the JSON field "result" becomes a PopupResult,
 * whose "popup_list" array becomes a list of DialogContentEntity, on top of the fields
 * StationBaseHttpEntity carries.
 */
package com.valdanor.station.biztools.dialog;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class DialogListResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public PopupResult result;

    @Override
    public String toString() {
        return "DialogListResponse{result=" + this.result + '}';
    }

    public class PopupResult {
        @SerializedName("popup_list")
        public List<DialogContentEntity> popupList;

        public PopupResult() {
        }

    }
}
