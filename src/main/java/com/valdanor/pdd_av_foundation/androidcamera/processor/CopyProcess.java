/*
 * Wraps an effect pipeline as an EffectFilter and drives its start and stop from the frame flow.
 * apply marks the filter as running and enabled, then draws the input texture through the pipeline
 * with a full-screen quad. processFrame disables the effect once end has cleared the running flag.
 * updateMode compares the previous and current enabled flags to pick a mode, and calls start or
 * stop only on the frames where that state changes. Latency is the duration of the first
 * filter.prepare call and is measured only once.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.gl.ScaledEffectRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.pipeline.api.EffectFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.pipeline.core.EffectPipeline;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.pipeline.core.TexCoords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CopyProcess implements EffectFilter {
    /**
     * The modes come from the pair (wasEnabled, enabled): false to true is START, true to true is
     * RUNNING, true to false is STOP, and false to false is IDLE.
     */
    public static class EffectMode {
        private static int IDLE = 0;
        private static int START = 1;
        private static int RUNNING = 2;
        private static int STOP = 3;
    }

    private final String tag = "CopyProcess";

    private final ScaledEffectRenderer filter = new ScaledEffectRenderer();
    private EffectPipeline effect = new EffectPipeline(filter);
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private boolean wasEnabled = false;
    private boolean enabled = false;
    private int mode = EffectMode.IDLE;

    private boolean running = false;
    /**
     * Stays at -1 until the first updateLatency call records a duration, so getLatency returns -1
     * before any frame.
     */
    private int latency = -1;

    private final float[] vertices =
            {
                    -1.0f, -1.0f,
                    1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, 1.0f
            };

    public CopyProcess() {
        // Four vertices of two floats each make 8 floats, or 32 bytes. The buffer uses native byte
        // order because OpenGL reads it directly.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        // Rewinding to 0 after put makes the draw call read from the first vertex instead of from
        // the end of the buffer.
        vertexBuffer.put(vertices).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.coords.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(TexCoords.coords).position(0);
    }

    /**
     * Example: the first apply sees wasEnabled false and enabled true, so the mode is START and
     * start runs once. Later apply calls give RUNNING. After end, processFrame sets enabled false,
     * which gives STOP and one stop call. From then on the mode is IDLE.
     */
    private void updateMode() {
        /* Set mode */
        if (wasEnabled) {
            mode = enabled ? EffectMode.RUNNING : EffectMode.STOP;
        } else {
            mode = enabled ? EffectMode.START : EffectMode.IDLE;
        }

        /* Update enabled */
        wasEnabled = enabled;

        /* Update mode */
        if (mode == EffectMode.START) {
            effect.start();
        } else if (mode == EffectMode.STOP) {
            effect.stop();
        }
    }

    private void updateLatency() {
        long st = SystemClock.elapsedRealtime();
        filter.prepare();
        // prepare still runs on every call. Only the first elapsed time is kept.
        if (latency < 0) {
            latency = (int) (SystemClock.elapsedRealtime() - st);
        }
    }

    public void processFrame() {
        // running is false only before the first apply or after end, so the effect is switched off
        // here and not inside apply.
        if (!running) {
            enabled = false;
        }
        updateLatency();
        updateMode();
        effect.update();
    }

    @Override
    public EffectPipeline.Output apply(int textureId, int width, int height) {
        running = true;
        enabled = true;
        updateLatency();
        updateMode();
        GLES20.glViewport(0, 0, width, height);
        return effect.draw(textureId, width, height, vertexBuffer, texCoordBuffer);
    }

    @Override
    public void end() {
        running = false;
    }

    @Override
    public void recycle(EffectPipeline.Output output) {
        if (effect != null) {
            effect.recycleOutput(output);
        }
    }

    @Override
    public int getTextureId() {
        if (effect != null) {
            return effect.getOutputTextureId();
        }

        return -1;
    }

    @Override
    public int getLatency() {
        return latency;
    }

    public void release() {
        filter.unbind();
        filter.release();
        effect.release();
    }

    public void destroy() {
        Logger.i(tag, "destroy");
    }

    public void stop() {
        Logger.i(tag, "stop");
    }
}
