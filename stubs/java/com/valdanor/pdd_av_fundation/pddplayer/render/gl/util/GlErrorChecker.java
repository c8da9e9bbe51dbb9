// Stand-in for the super-resolution renderers' GL error check (part of the GL render pipeline, a renderer
// that is not rebuilt): no GL context exists, so nothing is checked.
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.util;

public class GlErrorChecker {

    public static void checkGlError(String tag, String op) {
    }
}
