/*
 * Declares a debug module service, obtained through the router, that can add a HUD cover to a
 * player session.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.debug;

import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerSession;
import com.valdanor.router.ModuleService;
import com.valdanor.router.Router;

/**
 * 调试服务接口
 */
public interface IDebugService extends ModuleService {

    /**
     * Looks the service up through Router under the key IDebugService on every call; nothing here
     * caches the result.
     */
    static IDebugService getInstance() {
        return Router.build("IDebugService").getModuleService(IDebugService.class);
    }

    void addHudCover(PlayerSession session);
}
