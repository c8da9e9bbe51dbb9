// Stand-in for the effect SDK's framebuffer helper (part of the GL render pipeline, a renderer that is not
// rebuilt): no framebuffer is made; the ids stay 0.
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.gl;

public class FrameBufferUtil {

    public static void createFrameBuffer(int[] frameBuffers, int[] frameBufferTextures, int width, int height) {
    }
}
