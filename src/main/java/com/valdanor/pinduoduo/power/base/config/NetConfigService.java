/*
 * Supplies per-process network info and traffic maps to PowerSdk. Both defaults return new empty
 * maps, so methods left unimplemented report nothing.
 */
package com.valdanor.pinduoduo.power.base.config;

import com.valdanor.pinduoduo.power.base.net.ProcessNetInfo;

import java.util.HashMap;
import java.util.Map;

public interface NetConfigService {

    default Map<String,ProcessNetInfo> getNetInfos() {
        return new HashMap<>();
    }

    default Map<String,Long> getNetTraffic() {
        return new HashMap<>();
    }
}
