/*
 * Routed chat module contract for cache clearing, which returns an int, for mall unread-count
 * computation and for registration.
 */
package com.valdanor.pinduoduo.service;

import com.valdanor.router.ModuleService;

public interface IChatService extends ModuleService {

    String ROUTE_APP_CHAT_SERVICE = "route_app_chat_service";

    int clearChatCache();

    int clearCacheWhenNotChat();

    void computeMallUnreadCount();

    void register();
}
