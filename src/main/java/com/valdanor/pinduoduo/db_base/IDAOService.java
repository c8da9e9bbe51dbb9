/*
 * Module service contract for getting data-access objects by class, optionally by name and with
 * cache and sync flags, plus a debug-catch switch.
 */
package com.valdanor.pinduoduo.db_base;

import android.content.Context;

import com.valdanor.router.ModuleService;

public interface IDAOService extends ModuleService {
    String ROUTE_PATH = "pdd_room_db_service";

    void setDebugCatch(boolean isDebug);

    @Deprecated
    void init(Context context); // 已弃用，请勿调用

    <T> T getDAO(Class<T> cls);

    <T> T getDAO(Class<T> cls, String daoName);

    <T> T getDAO(Class<T> cls, String daoName, boolean isCache, boolean isSync);
}
