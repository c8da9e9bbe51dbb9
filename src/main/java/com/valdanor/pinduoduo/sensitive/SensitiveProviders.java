/*
 * Supplies three implementation classes. SensitiveApiMonitorUtils instantiates the one returned by
 * getMonitorClass as its result callback.
 */
package com.valdanor.pinduoduo.sensitive;

import com.valdanor.pinduoduo.q.typeface.TypefaceProvider;
import com.valdanor.pinduoduo.device.ResultCallback;
import com.valdanor.pinduoduo.phoneinfo.provider.PhoneInfoProvider;

public interface SensitiveProviders {
    Class<? extends TypefaceProvider> getCoreClass();

    Class<? extends PhoneInfoProvider> getFeatureClass();

    Class<? extends ResultCallback> getMonitorClass();

}
