package com.valdanor.station.rural.foundation.Filter.filter_more;

/**
 * Callback that receives a FilterSelection when a filter's status changes.
 */
public interface FilterStatusListener {

    void onStatusChanged(FilterSelection selection);

}
