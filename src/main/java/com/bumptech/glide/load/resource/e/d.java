package com.bumptech.glide.load.resource.e;

import com.bumptech.glide.h.h;

import java.util.HashMap;
import java.util.Map;

/**
 * A class for storing and retrieving transcoders for resource classes.
 * 用于存储和检索资源类转码器的类
 */
public class d {
    /**
     * This single lookup key is shared by every instance and is reused under its own lock, so
     * lookups create no new key objects.
     */
    private static final h c = new h();
    private final Map<h, c<?, ?>> d =
            new HashMap<h, c<?, ?>>();

    /**
     * Register a new {@link c} to convert resources of the first given resource class
     * to resources of the second given transcoded class.
     * <p> 注册新的{@link c}
     * 以转换第一类给定资源类的资源,以及第二类给定类的转码类
     * <p/>
     * @param decodedClass The class of the resource to be transcoded.
     *                     转码的资源类
     * @param transcodedClass The class of the resource resulting from the conversion.
     *                        转码的资源类
     * @param transcoder The transcoder capable of performing the conversion.
     *                   指定转码器
     */
    public <Z, R> void a(Class<Z> decodedClass, Class<R> transcodedClass,
                                c<Z, R> transcoder) {
        // A later registration for the same class pair replaces the earlier one.
        d.put(new h(decodedClass, transcodedClass), transcoder);
    }

    /**
     * Get the {@link c} capable of converting from the given decoded class to the given
     * transcoded class.
     * <p> 获取{@link c}
     * 能够从预解码的类转码为转码后的类
     * <p/>
     * @param decodedClass The class of the resource to be transcoded.
     *                     转码的资源类
     * @param transcodedClass The class of the resource resulting from the transcode.
     *                        转码的资源类
     * @param <Z> The type of resource being decoded.
     *            解码资源类型
     * @param <R> The type of resource resulting from the decode.
     *            解码后资源结果类型
     * @throws IllegalArgumentException if no transcoder is registered for the given pair of classes.
     *                                  未给定一对类注册转码器
     */
    @SuppressWarnings("unchecked")
    public <Z, R> c<Z, R> b(Class<Z> decodedClass, Class<R> transcodedClass) {
        // we know that we'll be able to cast this properly because we check the type in the put call.
        if (decodedClass.equals(transcodedClass)) {
            // When both classes are equal, the shared no-op transcoder is returned without
            // checking the map.
            return (c<Z, R>) e.c();
        }
        c<Z, R> result;
        // The shared key is changed in place, so setting it and reading the map must stay inside
        // one lock on the key.
        synchronized (c) {
            c.a(decodedClass, transcodedClass);
            result = (c<Z, R>) d.get(c);
        }


        // A missing pair throws instead of returning null, so callers never get a null transcoder.
        if (result == null) {
            throw new IllegalArgumentException("No transcoder registered for " + decodedClass + " and "
                    + transcodedClass);
        }
        return result;
    }
}
