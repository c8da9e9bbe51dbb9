package com.valdanor.pinduoduo.glide.target;

/**
 * A target for bitmap loads ({@code asBitmap()}); the resource comes as the loaded bitmap.
 */
public abstract class BitmapTarget extends ResourceTarget<Object> {
}
