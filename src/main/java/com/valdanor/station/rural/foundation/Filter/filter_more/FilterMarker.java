package com.valdanor.station.rural.foundation.Filter.filter_more;

/**
 * Marker interface that declares no methods and adds no behaviour.
 */
public interface FilterMarker {

}
