package com.bumptech.glide.load.resource.e;

import com.bumptech.glide.load.engine.l;

/**
 * A resource transcoder that returns its input resource unchanged.
 * 不做转换、直接返回输入资源的资源转码器
 *
 * @param <Z> The type of resource wrapped in the input {@link l} and returned in the output
 *            {@link l}.
 */
public class e<Z> implements c<Z, Z> {
    /**
     * There is one shared instance for all types, which is possible because the transcoder holds
     * no state.
     */
    private static final e<?> d = new e<Object>();

    /**
     * Returns a resource transcoder that returns it's input resource. This transcoder is always a no-op.
     *
     * @param <Z> The type of the resource to transcode.
     */
    @SuppressWarnings("unchecked")
    public static <Z> c<Z, Z> c() {
        // The unchecked cast is sound because a() returns its input unchanged, whatever Z is.
        return (c<Z, Z>) d;
    }

    @Override
    public l<Z> a(l<Z> toTranscode) {
        return toTranscode;
    }

    /**
     * Always returns an empty identifier.
     */
    @Override
    public String b() {
        return "";
    }
}
