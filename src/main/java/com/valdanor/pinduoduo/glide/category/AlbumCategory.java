package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.a_2;
import com.bumptech.glide.load.engine.disk.impl.g;

/**
 * Single shared instance bound to g.ALBUM; only reachable through getInstance.
 */
public class AlbumCategory extends a_2 {
    private final static AlbumCategory INSTANCE = new AlbumCategory();

    private AlbumCategory() {
        super(g.ALBUM);
    }

    public static a_2 getInstance() {
        return INSTANCE;
    }
}
