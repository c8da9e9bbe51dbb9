package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.a_2;
import com.bumptech.glide.load.engine.disk.impl.g;

/**
 * Single shared instance bound to g.PERMANENT; the private constructor prevents other instances.
 */
public class PermanentCategory extends a_2 {
    private final static PermanentCategory INSTANCE = new PermanentCategory();

    private PermanentCategory() {
        super(g.PERMANENT);
    }

    public static PermanentCategory getInstance() {
        return INSTANCE;
    }
}
