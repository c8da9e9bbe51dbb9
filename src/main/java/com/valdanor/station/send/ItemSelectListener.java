/*
 * Callback that receives the home data of a selected item.
 */
package com.valdanor.station.send;

import com.valdanor.station.send.entity.HomeResponse;

public interface ItemSelectListener {
    void onItemSelected(HomeResponse.HomeData data);
}
