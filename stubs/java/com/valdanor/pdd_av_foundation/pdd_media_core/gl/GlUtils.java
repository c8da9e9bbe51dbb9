// Stand-in for the media core's GL helper (part of the GL render pipeline, a renderer that is not rebuilt): no GL
// context exists, so no texture is generated (id 0).
package com.valdanor.pdd_av_foundation.pdd_media_core.gl;

public class GlUtils {

    public static int generateTexture(int target) {
        return 0;
    }
}
