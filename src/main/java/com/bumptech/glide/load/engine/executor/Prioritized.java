package com.bumptech.glide.load.engine.executor;

public interface Prioritized {
    /**
     * Returns the priority of this prioritized object.
     */
    int getPriority();
}
