/*
 * Gson-read ability payload that adds one int to AbilityBase: the degrade strategy, taken from the
 * JSON key strategy.
 */
package com.valdanor.pinduoduo.push.ability;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DauDegrade extends AbilityBase {

    @Retention(RetentionPolicy.SOURCE)
    public @interface DauDegradeStrategy {
        int DAU_DEGRADE_NONE = 0;

        /**
         * 降级策略为：降级
         */
        int DAU_DEGRADE_DEGRADE = 1;

        /**
         * 降级策略为：取消降级
         */
        int DAU_DEGRADE_CANCEL = 2;

    }

    /**
     * 降级策略：(0:无降级，1：降级，2：取消降级 )
     */
    @SerializedName("strategy")
    private int degradeStrategy;

    /**
     * Returns the raw int; the source-only annotation checks nothing, so values other than 0, 1 or
     * 2 pass through.
     */
    @DauDegradeStrategy
    public int getDegradeStrategy() {
        return degradeStrategy;
    }

}
