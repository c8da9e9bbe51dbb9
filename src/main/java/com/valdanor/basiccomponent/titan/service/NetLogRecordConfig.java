/*
 * Builds, once per process, the set of task URLs that inner-traffic logging leaves out. The set is
 * filled from a JSON string array read from configuration, with a built-in list as the default.
 * Callers read it through getProcessInnerSet, and NetLogRecordUtils.recordTitanInnerInfo uses it
 * to decide which URLs to drop.
 */
package com.valdanor.basiccomponent.titan.service;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetLogRecordConfig {

    private static final String TAG = "NetLog.TitanRecordConfig";
    private static final String PROCESS_INNER_CONFIG_KEY = "net_logger.titaninner";

    private Set<String> processInnerSet;

    /**
     * The holder class is initialised only on the first getInstance call, so the JVM's class-init
     * locking makes exactly one instance, lazily and without explicit synchronisation.
     */
    private static class SingletonHolder {
        private static final NetLogRecordConfig instance = new NetLogRecordConfig();
    }

    public static NetLogRecordConfig getInstance() {
        return NetLogRecordConfig.SingletonHolder.instance;
    }

    public Set<String> getProcessInnerSet() {
        return processInnerSet;
    }

    private NetLogRecordConfig() {
        // The copy-on-write set lets other threads read concurrently and drops duplicate entries
        // from the configured list.
        processInnerSet = new CopyOnWriteArraySet<>();

        String processInnerRawStr = Configuration.getInstance().getConfiguration(PROCESS_INNER_CONFIG_KEY, "[\n" +
                "    \"NtfDataLiteAck\",\"MLiteAck\", \"MNotifyAck\", \"NotifyInnerAck\", \"MNotifyInnerAck\", \"SvrPong\", \"MSyncAck\", \"Ack\"\n" +
                "]");
        List<String> processInnerList = JSONFormatUtils.fromJson(processInnerRawStr, List.class);

        Logger.info(TAG, "get processInnerList: %s", processInnerList);

        // If the JSON cannot be turned into a list, the set stays empty and no URL is excluded.
        if (processInnerList != null) {
            processInnerSet.addAll(processInnerList);
        }
    }

}
