/*
 * Public static slots for implementation classes; BusinessProxy instantiates businessClass
 * reflectively and uses EmptyBusiness while it is null.
 */
package com.valdanor.pinduoduo.glide.business;

import com.valdanor.pinduoduo.glide.config.provider.ConfigProvider;
import com.valdanor.pinduoduo.glide.monitor.CacheStrategyProvider;

public class BusinessRegistry {
    public static Class<? extends BusinessProvider> businessClass;
    public static Class<? extends CacheStrategyProvider> monitorClass;
    public static Class<? extends ConfigProvider> configClass;
}
