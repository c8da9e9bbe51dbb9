package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.a_2;
import com.bumptech.glide.load.engine.disk.impl.g;

/**
 * Single shared instance bound to g.DEFAULT; the private constructor prevents other instances.
 */
public class DefaultCategory extends a_2 {
    private final static DefaultCategory INSTANCE = new DefaultCategory();

    private DefaultCategory() {
        super(g.DEFAULT);
    }

    public static DefaultCategory getInstance() {
        return INSTANCE;
    }
}
