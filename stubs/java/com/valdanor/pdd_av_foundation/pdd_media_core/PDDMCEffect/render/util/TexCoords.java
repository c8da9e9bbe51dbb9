// Stand-in for the effect SDK's texture-coordinate table (part of the GL render pipeline, not rebuilt): the plain
// full-texture quad, in the vertex order the camera's renderers use (left bottom, right bottom, left top, right top).
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util;

public class TexCoords {

    public static final float[] DEFAULT_TEXTURE_COORDS = new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TEXTURE_COORDS = DEFAULT_TEXTURE_COORDS;
}
