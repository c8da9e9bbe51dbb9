/*
 * Runs a texture through an optional GlRenderer while holding a lock, and returns the texture id
 * to use next; without a renderer the input id comes back unchanged.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.GlRenderer;

import java.nio.FloatBuffer;

/**
 * 滤镜应用脚手架，内部持有滤镜的实例，对外提供滤镜的处理能力
 * 使用方式：new FilterApplier.applyFilter的这种方式
 */
public class FilterApplier {
    private Object lock = new Object();
    private GlRenderer filter;

    public int applyFilter(int tex, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (filter != null) {
            synchronized (lock) {
                // Checked again inside the lock because the field may change between the first
                // test and taking the lock.
                if (filter != null) {
                    int result = filter.draw(tex, cubeBuffer, textureBuffer);
                    // A result of 0 or below counts as no output, so the caller keeps the original
                    // texture.
                    tex = result > 0 ? result : tex;
                }

            }
        }
        return tex;
    }
}
