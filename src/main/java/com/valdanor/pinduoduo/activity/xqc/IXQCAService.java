/*
 * Router module-service contract for adding and removing listeners and for reading the current and
 * latest XQCModel.
 */
package com.valdanor.pinduoduo.activity.xqc;

import com.valdanor.router.ModuleService;

public interface IXQCAService extends ModuleService {
    public static final String MODULE_SERVICE = "XQC_MODULE_SERVICE";

    void registerListener(XQCListener listener);

    void unregisterListener(XQCListener listener);

    XQCModel getCurrentXQCModel();

    XQCModel getLatestXQCModel();

    interface XQCListener {
    }
}
