/*
 * Reporter in which every method discards its arguments. It covers tags, counts, daily counts,
 * key-value maps and the PMM form with info, status, counter and value maps.
 */
package com.valdanor.almighty.client.noop;

import com.valdanor.almighty.report.AlmightyReporter;

import java.util.Map;
import java.util.Set;

public class NoopReporter implements AlmightyReporter {
    @Override
    public void setTags(Set<String> tags) {
    }

    /**
     * reportCount is overloaded by number of arguments: two ints here, and three below with an
     * explicit count. Neither records anything.
     */
    @Override
    public void reportCount(int eventId, int resultCode) {

    }

    @Override
    public void reportCountDaily(int groupId, int keyId) {
    }

    @Override
    public void reportCount(int groupId, int keyId, int count) {
    }

    @Override
    public void reportKV(int groupId, Map<String, Object> kv) {
    }

    /**
     * This overload splits data into maps by value type: strings for info and status, longs for
     * counters and floats for values. reportPMM takes the same maps keyed by a long id.
     */
    @Override
    public void reportKV(int type,
                         Map<String, String> infoMap,
                         Map<String, String> statusMap,
                         Map<String, Long> counterMap,
                         Map<String, Float> valueMap) {
    }

    @Override
    public void reportPMM(long pmmId,
                          Map<String, String> infoMap,
                          Map<String, String> statusMap,
                          Map<String, Long> counterMap,
                          Map<String, Float> valueMap) {
    }
}
