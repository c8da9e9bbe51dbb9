/*
 * Storage contract for component version rows: single and batch insert, lookup by component id,
 * and full load.
 */
package com.valdanor.pinduoduo.arch.vita.database.version;

import java.util.List;

public interface VitaVersionDao {
    void insert(VitaVersionInfo info);

    void insertAll(List<VitaVersionInfo> infoList);

    List<VitaVersionInfo> getByCompId(String compId);

    List<VitaVersionInfo> loadAll();

}
