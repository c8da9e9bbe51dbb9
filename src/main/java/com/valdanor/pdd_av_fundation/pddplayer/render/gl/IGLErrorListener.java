package com.valdanor.pdd_av_fundation.pddplayer.render.gl;

/**
 * Told of a GL error the video renderer met while drawing.
 */
public interface IGLErrorListener {
    void getError(int error);
}
