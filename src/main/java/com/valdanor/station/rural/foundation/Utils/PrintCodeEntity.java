/*
 * Gson-mapped response whose result holds data_list, a list of entries that each pair a
 * site_order_sn with a print_data string.
 */
package com.valdanor.station.rural.foundation.Utils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class PrintCodeEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public PrintDataList result;

    public static class PrintOrderData {
        @SerializedName("site_order_sn")
        public String siteOrderSn;

        @SerializedName("print_data")
        public String printData;

    }

    public class PrintDataList {

        @SerializedName("data_list")
        List<PrintOrderData> dataList;
    }
}
