package com.valdanor.station.biztools.pda;

import android.app.Activity;

import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.ICompactLocate;
import com.valdanor.station.location.LocationUtils;

public class CompactLocationImpl implements ICompactLocate {

    @Override
    public void grantLocationPermission()
    {

    }

    /**
     * Delegates to LocationUtils.requestLocation with an empty string and a null argument.
     */
    @Override
    public void startLocation(Activity activity, ValueConsumer<Boolean> valueConsumer) {
        LocationUtils.requestLocation(activity, "", null);
    }
}
