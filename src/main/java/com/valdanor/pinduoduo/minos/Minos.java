/*
 * Deprecated holder whose class loading parses the minos_low_end_exp AB experiment JSON into
 * LowEndDeviceExp. Its lowEndTaskId falls back to "default" when the JSON leaves low_end_task_id
 * out.
 */
package com.valdanor.pinduoduo.minos;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;

@Deprecated
public class Minos {


    private static HashMap<String, Object> cache = null;

    private static LowEndDeviceExp lowEndDeviceExp = JSONFormatUtils.fromJson(AbTest.instance()
            .getExpValue("minos_low_end_exp", ""), LowEndDeviceExp.class);


    private static class LowEndDeviceExp {

        public static final String DEFAULT = "default";

        /**
         * 低端机分流的taskId
         */
        @SerializedName("low_end_task_id")
        private String lowEndTaskId = DEFAULT;

        public String getLowEndTaskId() {
            return lowEndTaskId;
        }
    }
}
