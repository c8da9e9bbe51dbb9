/*
 * Base for frame renderers, which subclasses complete by implementing processFrame to turn a
 * VideoFrame into an int result. init builds direct float buffers for a full-screen quad and the
 * default texture coordinates, and setEglParams stores the EGL context, config and frame rate.
 * runPendingTasks drains a task queue guarded by its own lock. release clears the running flag and
 * discards queued tasks, and onStart and onStop are empty hooks for subclasses.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gl;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util.TexCoords;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

public abstract class GlRenderer {
    private com.valdanor.pdd_av_foundation.androidcamera.processor.SurfaceThreadHolder cameraConfig;
    private static final float[] vertexCoords = new float[]{
            -1.0f, -1.0f, // left bottom
            1.0f, -1.0f, // right bottom
            -1.0f, 1.0f, // left top
            1.0f, 1.0f, // right top
    };

    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;

    protected int viewWidth, viewHeight;

    protected EGLContext eglContext;
    protected EGLConfig eglConfig;

    private final Queue<Runnable> taskQueue = new LinkedList<>();

    protected int frameRate = 30;

    protected boolean running;

    public GlRenderer(com.valdanor.pdd_av_foundation.androidcamera.processor.SurfaceThreadHolder cameraParams) {
        init(cameraParams);
    }

    /**
     * Leaves vertexBuffer and texCoordBuffer null, so init must run before they are read.
     */
    public GlRenderer() {
    }

    public void init(com.valdanor.pdd_av_foundation.androidcamera.processor.SurfaceThreadHolder cameraParams) {
        this.cameraConfig = cameraParams;

        // Allocates direct, native-order memory at 4 bytes per float, the layout GL vertex
        // attribute pointers read from.
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        // Rewinds so GL reads from the first coordinate rather than from the end position that put
        // leaves.
        vertexBuffer.position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT_TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(TexCoords.DEFAULT_TEXTURE_COORDS);
        texCoordBuffer.position(0);
    }

    public abstract int processFrame(VideoFrame videoFrame);


    protected void runPendingTasks() {
        // The lock is held while each task runs, so release() waits for a drain in progress to
        // finish before it clears the queue.
        synchronized (taskQueue) {
            while (!taskQueue.isEmpty()) {
                Runnable task = taskQueue.poll();
                if (task != null) {
                    task.run();
                }
            }
        }
    }

    public void setEglParams(EGLContext eglContext, EGLConfig eglConfig, int frameRate1) {
        this.eglContext = eglContext;
        this.eglConfig = eglConfig;
        // Zero or negative rates are ignored, keeping the previous value, which is 30 at start.
        if (frameRate1 > 0) {
            this.frameRate = frameRate1;
        }
    }

    public void release() {
        running = false;
        synchronized (taskQueue) {
            taskQueue.clear();
        }
    }

    public void onStart() {

    }

    public void onStop() {

    }
}
