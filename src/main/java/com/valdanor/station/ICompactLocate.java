package com.valdanor.station;

import android.app.Activity;

import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.router.ModuleService;

/**
 * Module service that provides location and location permission handling.
 */
public interface ICompactLocate extends ModuleService {
    String NAME = "ms_compact_location";

    /**
     * The outcome is delivered to consumer as a Boolean, not returned.
     */
    void startLocation(Activity activity, ValueConsumer<Boolean> consumer);

    void grantLocationPermission();
}
