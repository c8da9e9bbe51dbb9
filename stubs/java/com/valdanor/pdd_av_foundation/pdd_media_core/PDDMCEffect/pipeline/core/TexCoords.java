// Stand-in for the effect pipeline's texture-coordinate table (part of the GL render pipeline, not rebuilt): the
// plain full-texture quad, in the vertex order the camera's processors use (left bottom, right bottom, left top, right top).
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.pipeline.core;

public class TexCoords {

    public static final float[] coords = new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
}
