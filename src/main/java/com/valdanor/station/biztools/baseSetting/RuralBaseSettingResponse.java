/*
 * Response wrapper: the shared base HTTP entity plus the parsed rural config result.
 */
package com.valdanor.station.biztools.baseSetting;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class RuralBaseSettingResponse extends StationBaseHttpEntity {
    public RuralBaseSettingResult result;
}
