/*
 * Gson model for the ship list reply: the envelope extends StationBaseHttpEntity, its result holds
 * ship_list, and each ShipInfo maps one ship's JSON fields by their SerializedName keys.
 */
package com.valdanor.station.personal.ship;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class ShipListResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public ShipListData result;

    /**
     * Either result or shipList can be absent from a reply and then stays null, which is why
     * callers check both before use.
     */
    public static class ShipListData {
        @SerializedName("ship_list")
        public List<ShipInfo> shipList;
    }

    public static class ShipInfo {

        @SerializedName("ship_id")
        public int shipId;

        @SerializedName("ship_name")
        public String shipName;

        @SerializedName("ship_code")
        public String shipCode;

        @SerializedName("phone")
        public String phone;

        @SerializedName("logo_url")
        public String logoUrl;

        @SerializedName("official_website_url")
        public String officialWebsiteUrl;

        @SerializedName("waybill_service_type")
        public int waybillServiceType;

        @SerializedName("ship_type")
        public int shipType;

    }

}
