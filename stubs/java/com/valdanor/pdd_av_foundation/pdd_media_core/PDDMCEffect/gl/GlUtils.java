// Stand-in for the effect SDK's GL helper (part of the GL render pipeline, a renderer that is not rebuilt): no GL
// context exists, so there is never a GL error to report.
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl;

public class GlUtils {

    public static void checkGlError(String op) {
    }
}
