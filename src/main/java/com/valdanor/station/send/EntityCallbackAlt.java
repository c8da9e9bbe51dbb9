/*
 * Callback that receives one GuidanceResponse.GuidanceData entity through onEntity.
 */
package com.valdanor.station.send;

import com.valdanor.station.send.entity.GuidanceResponse;

public interface EntityCallbackAlt {
    void onEntity(GuidanceResponse.GuidanceData entity);
}
