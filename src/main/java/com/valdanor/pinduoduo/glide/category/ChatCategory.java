package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.a_2;
import com.bumptech.glide.load.engine.disk.impl.g;

public class ChatCategory extends a_2 {

    /**
     * Shared instance uses the literal session id "empty"; per-session instances come from the
     * public constructor.
     */
    private final static ChatCategory INSTANCE = new ChatCategory("empty");

    /**
     * Public so each chat session can get its own instance carrying sessionId in the inherited
     * field b.
     */
    public ChatCategory(String sessionId) {
        super(g.CHAT);
        this.b = sessionId;
    }

    public static ChatCategory getInstance() {
        return INSTANCE;
    }

}
