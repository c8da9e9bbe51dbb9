/*
 * Router service under LegoSDKEngine that reports whether the engine can run and hands out a
 * LegoInstance for each business type.
 */
package com.valdanor.pinduoduo.lego.service;

import android.content.Context;

import com.valdanor.router.ModuleService;

public interface ILegoModuleService extends ModuleService {
    String ROUTE = "LegoSDKEngine";

    /**
     * 检查当前环境可用
     *
     * @return true 可用
     */
    boolean checkAvailable();

    /**
     * 按业务类型获取 LegoInstance
     */
    LegoInstance ofBusiness(Context context, BusinessType businessType, String templateUrl);


    enum BusinessType {
        Net_Bar("net_bar");

        /**
         * Carries the lowercase key: Net_Bar.value is "net_bar", while name() gives "Net_Bar".
         */
        public final String value;

        BusinessType(String value) {
            this.value = value;
        }
    }
}
