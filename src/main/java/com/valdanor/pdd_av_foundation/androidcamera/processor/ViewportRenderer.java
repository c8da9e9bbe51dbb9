/*
 * Draws a texture into a viewport of a fixed size, through a renderer whose display rotation comes
 * from setMode. setSize must run before draw, because draw takes the viewport from the stored size
 * and sets only the image size from its own arguments.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.androidcamera.gl.ScaledEffectRenderer;

public class ViewportRenderer {
    private ScaledEffectRenderer renderer = new ScaledEffectRenderer();
    private int viewWidth;
    private int viewHeight;

    public void setMode(int mode) {
        renderer.setDisplayRotation(mode);
    }

    public void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        renderer.setSurfaceSize(width, height);
    }

    /**
     * Until setSize has been called, the viewport is 0x0, so nothing visible is drawn.
     */
    public void draw(int textureId, int width, int height) {
        renderer.prepare();
        renderer.setImageSize(width, height);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        renderer.renderFrame(textureId);
    }
}
