/*
 * Holds the inner message names whose send reports TitanRecordUtil.reportInnerInfo leaves out of
 * the net log. The set is read once, when getInstance first runs, from a JSON array under the
 * configuration key, with a built-in array as the default.
 */
package com.valdanor.basiccomponent.titan.service;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TitanRecordConfig {
    private static final String TAG = "NetLog.TitanRecordConfig";
    private Set<String> processInnerSet = new CopyOnWriteArraySet<>();
    private static final String CONFIG_KEY = "net_logger.titaninner";

    private static class InstanceHolder {
        private static final TitanRecordConfig instance = new TitanRecordConfig();
    }

    public static TitanRecordConfig getInstance() {
        return InstanceHolder.instance;
    }

    private TitanRecordConfig() {
        List<String> processInnerList = JSONFormatUtils.fromJson(Configuration.getInstance().getConfiguration(
                CONFIG_KEY, "[\n" +
                        "    \"NtfDataLiteAck\",\"MLiteAck\", \"MNotifyAck\", \"NotifyInnerAck\", \"MNotifyInnerAck\", \"SvrPong\", \"MSyncAck\", \"Ack\"\n" +
                        "]"), List.class);
        Logger.i(TAG, "get processInnerList: %s", processInnerList);
        // If the parse yields null, the set stays empty and no inner message is skipped.
        if (null != processInnerList) {
            processInnerSet.addAll(processInnerList);
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getProcessInnerSet() {
        return processInnerSet;
    }
}
