/*
 * Returns the app's default process name, its package name, to the inherited IPC service base.
 */
package com.valdanor.station.ipc.ipcinvoker.service;

import cc.dorteza.ipcinvoker.BaseIPCService;

public class MainProcessIPCService extends BaseIPCService {
    @Override
    public String a() {
        return "com.valdanor.station";
    }
}
