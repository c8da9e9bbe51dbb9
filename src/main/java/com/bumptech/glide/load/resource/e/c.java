package com.bumptech.glide.load.resource.e;

import com.bumptech.glide.load.engine.l;

/**
 * Converts a resource of type Z into a resource of type R.
 */
public interface c<Z, R> {
    public l<R> a(l<Z> toTranscode);

    /**
     * Returns a string identifier for this {@link c}.
     * <p> 返回该{@link c}的标识字符串。
     * <p> Returned strings must be non-null.
     * 返回的字符串不能为null。
     * </p>
     */
    public String b();
}
