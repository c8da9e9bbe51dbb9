/*
 * Holds one component version's access count and a bounded list of access timestamps, which
 * recordAccess updates in memory before a dao writes the record back.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

public class VitaAccessInfo {

    private static final String TAG = "VitaAccessInfo";

    private static final long HISTORY_SIZE = 20;

    public String compId;

    public String version;

    public long accessCount = 0L;

    public List<String> accessHistory = new ArrayList<>();

    public VitaAccessInfo(String compId, String version) {
        this(compId, version, 0, new ArrayList<String>());
    }

    /**
     * The list is kept as given, not copied, so later recordAccess calls change the caller's list
     * too.
     */
    public VitaAccessInfo(String compId, String version, long accessCount, List<String> accessHistory) {
        this.compId = compId;
        this.version = version;
        this.accessCount = accessCount;
        this.accessHistory = accessHistory;
    }

    /**
     * A record with count 20 and 20 timestamps becomes count 21 with a 21st timestamp, and the
     * loop then removes the oldest at index 0 to leave 20; the count itself is not capped.
     */
    public void recordAccess() {
        Logger.i(TAG, "record access, compId : %s, version : %s", compId, version);
        accessCount += 1;
        final long curTime = System.currentTimeMillis();
        // Each entry is the current epoch time in milliseconds as a decimal string.
        accessHistory.add(String.valueOf(curTime));
        // keep only the most recent access timestamps
        while (NullSafeOps.safeListSize(accessHistory) > HISTORY_SIZE) {
            accessHistory.remove(0);
        }

    }

    @Override
    public String toString() {
        return "VitaAccessInfo{" +
                "compId='" + compId + '\'' +
                ", version='" + version + '\'' +
                ", accessCount=" + accessCount +
                ", accessHistory=" + accessHistory +
                '}';
    }
}
