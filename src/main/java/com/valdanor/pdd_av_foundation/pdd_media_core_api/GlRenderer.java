/*
 * Renderer contract that takes a size, sets up with an EGL context and config plus dimensions and
 * flags, then draws from vertex and texture-coordinate buffers and returns an int.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

public interface GlRenderer {
    void setSize(int width, int height);
    void setup(EGLContext eglContext, EGLConfig eglConfig, int width, int height, int flags);
    int draw(int flags, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer);
}
