package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.a_2;
import com.bumptech.glide.load.engine.disk.impl.g;

/**
 * Single shared instance bound to the g.ACTIVITY category; the private constructor keeps it the
 * only one.
 */
public class ActivityCategory extends a_2 {

    private final static ActivityCategory INSTANCE = new ActivityCategory();

    private ActivityCategory() {
        super(g.ACTIVITY);
    }

    public static ActivityCategory getInstance() {
        return INSTANCE;
    }
}
