// Stand-in for the super-resolution path's output renderer (part of the GL render pipeline, a renderer that is
// not rebuilt): it draws nothing.
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.sr;

import java.nio.FloatBuffer;

public class FrameOutputRender {

    public FrameOutputRender(String tag) {
    }

    public void init() {
    }

    public void drawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
    }
}
