/*
 * Router service that receives captured request records, looked up by NetModelDispatcher under
 * KEY; debug mode is off unless overridden.
 */
package com.valdanor.pinduoduo.net_adapter.hera.netcapture;

import com.valdanor.router.GlobalService;

public interface INetModelService extends GlobalService {

    String KEY = "INetModelServiceForRouter";

    void dispatch(NetModelItem netModelItem);

    default boolean isDebugMode() {
        return false;
    }
}
