/*
 * Ties a CHAT cache configuration to a session id; getInstance shares one instance whose session
 * id is "empty", while the public constructor builds per-session instances.
 */
package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.load.engine.disk.impl.CacheType;

public class ChatCategory extends CacheConfig {

    private final static ChatCategory INSTANCE = new ChatCategory("empty");

    public ChatCategory(String sessionId) {
        super(CacheType.CHAT);
        this.sessionId = sessionId;
    }

    public static ChatCategory getInstance() {
        return INSTANCE;
    }

}
