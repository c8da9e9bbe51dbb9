/*
 * A fixed set of seven report key names, implicitly public static final as an interface field.
 */
package com.valdanor.almighty.client.keys;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface ReportKeys {
    Set<String> reportKeys = new HashSet<>(Arrays.asList(
            "SystemVersion", "ModelId", "Mode", "RuleUrl", "Scene", "EventId", "Result"
    ));
}
