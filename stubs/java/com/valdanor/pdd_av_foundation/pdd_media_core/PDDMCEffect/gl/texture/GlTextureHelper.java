// Stand-in for the effect SDK's GL program/framebuffer helper (part of the GL render pipeline, a renderer that
// is not rebuilt): no program is linked (id 0) and the framebuffer and texture ids stay 0.
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.texture;

public class GlTextureHelper {

    public static int createProgram(String vertexShader, String fragmentShader) {
        return 0;
    }

    public static void createFramebuffers(int[] framebuffers, int[] textures, int width, int height) {
    }
}
