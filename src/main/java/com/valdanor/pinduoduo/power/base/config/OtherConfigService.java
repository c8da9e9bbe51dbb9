/*
 * Backs PowerSdk.getPageInfoMap. The default returns null, which yields an empty page map.
 */
package com.valdanor.pinduoduo.power.base.config;

public interface OtherConfigService {

    default ReferPageInfo getPageInfo() {
        return null;
    }
}
