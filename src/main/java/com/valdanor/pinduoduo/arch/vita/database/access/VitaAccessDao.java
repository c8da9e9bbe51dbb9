/*
 * Declares the storage operations for per-component access records and supplies updateAll, which
 * turns a set of (compId, version) access events into updated records using only the other
 * declared methods.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.key.StringPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface VitaAccessDao {

    String TAG = "Vita.VitaAccessDao";

    void insert(VitaAccessInfo VitaAccessInfo);

    void insertAll(List<VitaAccessInfo> vitaAccessInfos);

    List<VitaAccessInfo> loadAll();

    VitaAccessInfo getByCompIdVersion(String compId, String version);

    List<VitaAccessInfo> getByCompId(String compId);

    /**
     * Each event's stored record is fetched, or a fresh zero-count record is made when null comes
     * back, and then recordAccess bumps it. All records are written in a single insertAll after
     * the loop, so an empty set writes an empty list.
     */
    default void updateAll(Set<StringPair> compAccessEvents) {
        final List<VitaAccessInfo> infos = new ArrayList<>();
        for (StringPair compEvent : compAccessEvents) {
            Logger.i(TAG, "onCompAccess, compId : %s, version : %s", compEvent.getFirst(), compEvent.getSecond());
            VitaAccessInfo info = getByCompIdVersion(compEvent.getFirst(), compEvent.getSecond());
            if (info == null) {
                Logger.i(TAG, "compId : %s , version : %s, first access", compEvent.getFirst(), compEvent.getSecond());
                info = new VitaAccessInfo(compEvent.getFirst(), compEvent.getSecond());
            }
            info.recordAccess();
            infos.add(info);
        }
        insertAll(infos);
    }
}
