package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.a_2;
import com.bumptech.glide.load.engine.disk.impl.g;

/**
 * Single shared instance bound to g.SOCIAL; only reachable through getInstance.
 */
public class SocialCategory extends a_2 {
    private final static SocialCategory INSTANCE = new SocialCategory();

    private SocialCategory() {
        super(g.SOCIAL);
    }

    public static SocialCategory getInstance() {
        return INSTANCE;
    }
}
