/*
 * Callback that receives one HomeResponse.HomeData entity when it becomes available.
 */
package com.valdanor.station.send;

import com.valdanor.station.send.entity.HomeResponse;

public interface EntityCallback {
    void onCallback(HomeResponse.HomeData entity);
}
