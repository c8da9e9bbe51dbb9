// Stand-in for the player's GL error checks (part of the GL render pipeline, a renderer that is not rebuilt):
// no GL context exists, so there is never a GL error to report.
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.util;

public class GLUtil {

    public static void checkGlError(String tag, String op) {
    }

    public static int checkGlErrorNew(String tag, String op) {
        return 0;
    }
}
