/*
 * Adapts ICompactLocate to LocationUtils: starting location forwards to it, while granting
 * permission does nothing.
 */
package com.valdanor.station.biztools.pda;

import android.app.Activity;

import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.ICompactLocate;
import com.valdanor.station.location.LocationUtils;

public class CompactLocationImpl implements ICompactLocate {

    /**
     * Has an empty body and requests nothing.
     */
    @Override
    public void grantLocationPermission()
    {

    }

    /**
     * Delegates to LocationUtils.requestLocation with an empty page, handing on the consumer.
     */
    @Override
    public void startLocation(Activity activity, ValueConsumer<Boolean> valueConsumer) {
        LocationUtils.requestLocation(activity, "", valueConsumer);
    }
}
