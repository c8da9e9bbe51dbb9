/*
 * Loads three remote config entries once, at construction, and answers lookups on them. The
 * entries are a consumer-to-business name map, a list of substrings used to fold consumer names
 * together, and a set of CPU business names. Any entry that is missing or empty leaves its field
 * null, and the matching lookup then falls back to a neutral answer.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PowerBizConfig {

    private Set<String> configuredCpuBizNames;
    private JSONObject consumerBizMap;
    private List<String> polymerizeNames;

    public PowerBizConfig() {
        String consumerBizMapJsonStr = Configuration.getInstance().getConfiguration("power_stats.consumer_name_to_biz_map_6120", "");
        if (consumerBizMapJsonStr != null && !TextUtils.isEmpty(consumerBizMapJsonStr)) {
            try {
                this.consumerBizMap = new JSONObject(consumerBizMapJsonStr);
            } catch (Throwable tr) {
                // A malformed map JSON is logged and swallowed, which leaves the map null.
                Logger.e("PDD.PowerBiz", tr);
            }
        }

        String polymerizeStr = Configuration.getInstance().getConfiguration("power_stats.consumer_name_polymerize_list_6160", "");
        if (!TextUtils.isEmpty(polymerizeStr)) {
            this.polymerizeNames = JSONFormatUtils.fromJson2List(polymerizeStr, String.class);
        }

        String configuredCpuBizNamesStr = Configuration.getInstance().getConfiguration("power_stats.configured_cpu_biz_names_6200", "");
        if (!TextUtils.isEmpty(configuredCpuBizNamesStr)) {
            List<String> names = JSONFormatUtils.fromJson2List(configuredCpuBizNamesStr, String.class);
            this.configuredCpuBizNames = new HashSet<>();
            this.configuredCpuBizNames.addAll(names);
        }
    }

    /**
     * Returns null when no map was loaded, and an empty string when the name is absent from a
     * loaded map.
     */
    public String getConsumerBizName(String consumerName) {
        return this.consumerBizMap == null ? null : this.consumerBizMap.optString(consumerName, "");
    }

    /**
     * The first listed substring found in consumerName wins, so order matters: with the list
     * [push, push_sync], the name push_sync_task maps to push. If nothing matches, the name comes
     * back unchanged.
     */
    public String polymerizeConsumerName(String consumerName) {
        if (this.polymerizeNames == null || this.polymerizeNames.isEmpty()) {
            return consumerName;
        }

        Iterator iterator = NullSafeOps.safeListIterator(polymerizeNames);
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            if (consumerName.contains(name)) return name;
        }

        return consumerName;
    }

    /**
     * Exact, case-sensitive membership; false whenever no set was loaded.
     */
    public boolean isConfiguredCpuBiz(String consumerName) {
        return this.configuredCpuBizNames != null && !this.configuredCpuBizNames.isEmpty()
                && this.configuredCpuBizNames.contains(consumerName);
    }
}
