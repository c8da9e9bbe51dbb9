/*
 * Implements the DAO service by delegating to the DAOManager singleton. The shorter getDAO
 * overloads fill in an empty name and false cache and sync flags, then reach the full form.
 */
package com.valdanor.pinduoduo.db_service_lite;

import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.db_base.IDAOService;
import com.valdanor.pinduoduo.db_server.DAOManager;

public class DBService implements IDAOService {

    private static final String TAG = "lite_DBService";

    @Override
    public void setDebugCatch(boolean isDebug) {
        DAOManager.getInstance().setDebugCatch(isDebug);
    }

    /**
     * Does nothing, so calling it gives no setup.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    public <T> T getDAO(Class<T> cls) {
        return getDAO(cls, "");
    }

    @Override
    public <T> T getDAO(Class<T> cls, String daoName) {
        return getDAO(cls, daoName, false, false);
    }

    @Override
    public <T> T getDAO(Class<T> cls, String daoName, boolean isCache, boolean isSync) {
        if (cls == null) {
            Logger.d(TAG, "class is null");
            return null;
        }
        if (daoName == null) {
            daoName = "";
        }
        return DAOManager.getInstance().getDAO(cls, daoName, isCache, isSync);
    }
}
