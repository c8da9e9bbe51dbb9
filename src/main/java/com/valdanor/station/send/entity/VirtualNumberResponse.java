/*
 * Response whose data gives a virtual number, its expiry as a long, and whether to show a call
 * confirm tab.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class VirtualNumberResponse extends StationBaseHttpEntity {

    @SerializedName("data")
    private VirtualNumberData data;

    public VirtualNumberData getData() {
        return data;
    }

    /**
     * The fields are private, so callers read them through the two getters; the expiry time has no
     * getter.
     */
    public class VirtualNumberData{

        @SerializedName("virtual_number")
        private String virtualNumber;

        @SerializedName("virtual_number_expire_time")
        private long virtualNumberExpireTime;

        @SerializedName("show_call_confirm_tab")
        private boolean showCallConfirmTab;

        public String getVirtualNumber() {
            return virtualNumber;
        }

        public boolean isShowCallConfirmTab() {
            return showCallConfirmTab;
        }
    }
}
