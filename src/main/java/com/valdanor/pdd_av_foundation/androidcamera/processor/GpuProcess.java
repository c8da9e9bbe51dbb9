/*
 * Runs a chain of GL processors over each video frame and then draws the result through a scaling
 * renderer. The renderer's raw and target size follow frameSize when that holds positive values,
 * and otherwise follow the frame's own size. Each processor's output texture becomes the input of
 * the next. After the chain, the frame gets the renderer's output texture, either drawn from the
 * stored texture or from the chain result, unless skipOutput suppresses the final draw. stop and
 * destroy reset the stored size to 0 so the next frame sets up the renderer again.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.androidcamera.gl.ScaledEffectRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.pipeline.core.TexCoords;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

public class GpuProcess {
    private final String tag = "GpuProcess";
    public List<GlRenderer> processes = new ArrayList<>();

    private final ScaledEffectRenderer renderer = new ScaledEffectRenderer();
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private boolean effectEnabled = true;
    private boolean usePreviousTexture = false;
    private int viewWidth;
    private int viewHeight;
    /**
     * -1 means no texture is held. releaseTexture deletes the texture only when the id differs
     * from -1.
     */
    private int textureId = -1;
    private Size frameSize;

    private boolean skipOutput = false;

    private final float[] vertices =
            {
                    -1.0f, -1.0f,
                    1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, 1.0f
            };

    public GpuProcess() {
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        vertexBuffer.put(vertices).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.coords.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(TexCoords.coords).position(0);
    }

    private void releaseTexture() {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            // Resetting to -1 prevents a second release from deleting the same id again.
            textureId = -1;
        }
    }

    public void setSkipOutput(boolean skipOutput) {
        this.skipOutput = skipOutput;
    }

    /**
     * Only processors already added receive the EGL parameters. A processor added after this call
     * does not get them here.
     */
    public void onSurfaceCreated(EGLContext additionalGlContext, EGLConfig eglConfig, int frameRate) {
        Logger.d(tag, "surfaceCreated glContext:" + additionalGlContext + "fps:" + frameRate + " process:" + NullSafeOps.safeListSize(processes));
        for (GlRenderer processor : processes) {
            processor.setEglParams(additionalGlContext, eglConfig, frameRate);
        }
    }

    public void addProcess(GlRenderer processor) {
        processes.add(processor);
    }

    public void process(VideoFrame frame) {
        if (frame == null) {
            return;
        }
        renderer.prepare();

        if (frameSize != null && frameSize.getWidth() > 0 && frameSize.getHeight() > 0) {
            // The renderer sizes are pushed only when the size changes, so steady frames skip
            // setRawSize and setTargetSize.
            if (!(viewWidth == frameSize.getWidth() && viewHeight == frameSize.getHeight())) {
                viewWidth = frameSize.getWidth();
                viewHeight = frameSize.getHeight();
                renderer.setRawSize(viewWidth, viewHeight);
                renderer.setTargetSize(viewWidth, viewHeight);
            }
        } else {
            if (!(frame.getWidth() == viewWidth && frame.getHeight() == viewHeight)) {
                viewWidth = frame.getWidth();
                viewHeight = frame.getHeight();
                renderer.setRawSize(viewWidth, viewHeight);
                renderer.setTargetSize(viewWidth, viewHeight);
            }
        }

        // The chain is skipped when it is empty, when effects are disabled, or when the stored
        // texture replaces the output.
        if (NullSafeOps.safeListSize(processes) > 0 && effectEnabled && !usePreviousTexture) {
            for (GlRenderer processor : processes) {
                // Each processor runs with a viewport of the frame's current size. A processor
                // that changes the frame size affects the viewport of the next one.
                GLES20.glViewport(0, 0, frame.getWidth(), frame.getHeight());
                long start = SystemClock.elapsedRealtime();
                frame.setTextureId(processor.processFrame(frame));

                long cost = SystemClock.elapsedRealtime() - start;
                // Only runs of 70 ms or more are logged, so normal frames produce no log line.
                if (cost >= 70) {
                    Logger.i("GpuProcess", "algo draw cost:" + cost);
                }
            }
        }

        // The stored texture takes priority over skipOutput. With usePreviousTexture set, the draw
        // happens whatever skipOutput holds.
        if (usePreviousTexture) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            frame.setTextureId(renderer.drawQuad(textureId, vertexBuffer, texCoordBuffer));
        } else if (!skipOutput) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            frame.setTextureId(renderer.drawQuad(frame.getTextureId(), vertexBuffer, texCoordBuffer));
        }
    }

    public void setEffectEnabled(boolean enable) {
        Logger.i(tag, "setEnableEffect:" + enable);
        effectEnabled = enable;
    }

    public void release() {
        renderer.unbind();
        renderer.release();

        for (GlRenderer processor : processes) {
            processor.onStart();
        }
        releaseTexture();
    }

    public void destroy() {
        Logger.i(tag, "destroy");

        // Zeroing the size forces process to push the renderer size again on the next frame.
        viewWidth = 0;
        viewHeight = 0;

        for (GlRenderer processor : processes) {
            processor.release();
        }
    }

    public void stop() {
        Logger.i(tag, "stop");

        viewWidth = 0;
        viewHeight = 0;

        /* Process stop for the renderer */
        for (GlRenderer processor : processes) {
            processor.onStop();
        }
        Logger.i(tag, "stop finish");
    }
}
