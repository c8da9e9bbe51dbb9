package com.valdanor.pinduoduo.lego.debug;

import com.valdanor.router.ModuleService;

/**
 * The debug module's service behind the "LegoDebugService" route: the engine's debug bridge plus
 * the reconnect of its liveload link that the back-door panel offers.
 */
public interface ILegoDebugService extends LegoDebugBridge, ModuleService {
    void reconnect();
}
