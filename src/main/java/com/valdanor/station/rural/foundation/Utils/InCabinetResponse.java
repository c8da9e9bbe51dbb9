/*
 * Response entity whose result carries a single unique_id string field.
 */
package com.valdanor.station.rural.foundation.Utils;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class InCabinetResponse extends StationBaseHttpEntity {

    public InCabinetResult result;

    public class InCabinetResult {
        public String unique_id;
    }
}
