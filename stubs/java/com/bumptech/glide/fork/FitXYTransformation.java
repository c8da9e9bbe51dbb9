package com.bumptech.glide.fork;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Stand-in for the fit-XY transformation of the modified Glide 3 build the app was made with
 * (shrunk to {@code load.resource.bitmap.i}; Glide 3.7.0 has only center-crop and fit-center):
 * the bitmap is stretched to the target's size, both sides scaled on their own.
 */
public class FitXYTransformation extends BitmapTransformation {

    public FitXYTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }
        return Bitmap.createScaledBitmap(toTransform, outWidth, outHeight, true);
    }

    @Override
    public String getId() {
        return "FitXYTransformation";
    }
}
