/*
 * Base-setting HTTP response: the shared station entity fields plus a parsed result.
 */
package com.valdanor.station.rural.foundation.baseSetting;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class RuralBaseSettingReponse extends StationBaseHttpEntity {

    public RuralBaseSettingResult result;

}
