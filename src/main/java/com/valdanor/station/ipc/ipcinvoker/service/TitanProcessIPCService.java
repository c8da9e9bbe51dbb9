/*
 * Returns the app's separate :titan process name to the inherited IPC service base.
 */
package com.valdanor.station.ipc.ipcinvoker.service;

import cc.dorteza.ipcinvoker.BaseIPCService;

public class TitanProcessIPCService extends BaseIPCService {

    @Override
    public String a() {
        return "com.valdanor.station:titan";
    }
}
