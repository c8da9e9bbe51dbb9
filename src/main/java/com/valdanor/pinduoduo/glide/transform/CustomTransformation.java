package com.valdanor.pinduoduo.glide.transform;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

/**
 * Leaves the bitmap as it is under a given transformation id, so that a load resolves to the
 * memory cache entry that was made under that id.
 */
public class CustomTransformation implements Transformation<Bitmap> {

    private final String id;

    public CustomTransformation(String id) {
        this.id = id;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        return resource;
    }

    @Override
    public String getId() {
        return id;
    }
}
