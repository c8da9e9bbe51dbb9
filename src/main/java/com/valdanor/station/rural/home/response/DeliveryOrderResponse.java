/*
 * Gson response entity whose result carries a total count and the delivery orders themselves,
 * mapped from the JSON "total" and "delivery_orders" fields.
 */
package com.valdanor.station.rural.home.response;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.List;

public class DeliveryOrderResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public DeliveryOrderResult result;

    public static class DeliveryOrderResult {
        @SerializedName("total")
        public int total;

        /**
         * Stays null when the JSON has no "delivery_orders" field.
         */
        @SerializedName("delivery_orders")
        public List<DeliveryOrder> deliveryOrders;
    }
}
