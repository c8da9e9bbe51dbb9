/*
 * Response body whose result holds an amount and a pre-check value from the amount and
 * sms_pre_check_enum keys; SendMessageEntity is an inner class needing an enclosing response.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class SendMessageResponse extends StationBaseHttpEntity {

    public static com.android.efix.b efixTag;
    public SendMessageEntity result;

    public class SendMessageEntity {

        public com.android.efix.b efixTag;
        @SerializedName("amount")
        public int amount;

        @SerializedName("sms_pre_check_enum")
        public String smsPreCheckEnum;
    }
}
