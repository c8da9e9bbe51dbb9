package com.bumptech.glide.fork;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

/**
 * Stand-in for the super-resolution wrapper of the modified Glide 3 build the app was made with
 * (shrunk to {@code load.resource.bitmap.r}), whose upscaling engine is not here: it applies the
 * wrapped transformations in order and upscales nothing.
 */
public class SuperResolutionTransformation implements Transformation<Bitmap> {

    private final Transformation<Bitmap>[] transformations;

    public SuperResolutionTransformation(Transformation<Bitmap>[] transformations) {
        this.transformations = transformations;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Resource<Bitmap> result = resource;
        if (transformations != null) {
            for (Transformation<Bitmap> transformation : transformations) {
                Resource<Bitmap> transformed = transformation.transform(result, outWidth, outHeight);
                if (result != resource && result != transformed) {
                    result.recycle();
                }
                result = transformed;
            }
        }
        return result;
    }

    @Override
    public String getId() {
        StringBuilder id = new StringBuilder("SuperResolution");
        if (transformations != null) {
            for (Transformation<Bitmap> transformation : transformations) {
                id.append(transformation.getId());
            }
        }
        return id.toString();
    }
}
