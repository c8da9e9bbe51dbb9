/*
 * Payload of a package card list call: the order rows shown as cards, the buttons for batch
 * operations, and the receiver entries under float_layer_list.
 */
package com.valdanor.station.rural.foundation.PackageDetailCard.Entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.biztools.packetDetail.ReceiverInfo;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardModel;

import java.util.List;

public class PackageCardResult {

    /**
     * This arrives as a string, so callers must parse it before doing arithmetic.
     */
    @SerializedName("total")
    public String total;
    @SerializedName("delivery_site_orders")
    public List<DeliveryOrder> deliverySiteOrders;
    @SerializedName("batch_operate")
    public List<PackageDetailCardModel> batchOperate;

    @SerializedName("float_layer_list")
    public List<ReceiverInfo> floatLayerList;

}
