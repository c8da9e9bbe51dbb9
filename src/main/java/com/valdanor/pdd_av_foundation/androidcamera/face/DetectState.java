/*
 * Mutable holder of face-detection and recording flags and settings, all as public fields with
 * defaults and no behaviour; the class itself synchronizes nothing.
 */
package com.valdanor.pdd_av_foundation.androidcamera.face;

import android.opengl.EGLContext;

import com.valdanor.pdd_av_foundation.androidcamera.capture.PictureOptions;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;

public class DetectState {
    public LinkedList<byte[]> frameQueue = new LinkedList();
    public boolean recording = false;
    public boolean enabled = true;
    public boolean paused = false;
    public EGLContext eglContext = null;
    public javax.microedition.khronos.egl.EGLContext eglContextCompat = null;
    public int frameRate = 30;
    public EGLConfig eglConfig = null;
    public PictureOptions encoderConfig = null;
    public int cameraWidth;
    public int cameraHeight;
    public boolean useFrontCamera = false;
    public boolean hasAudio = false;
    public boolean mirrored = false;
    public boolean flipped = false;
    public long startTime = 0L;
    public int frameCount = 0;
    public Size targetSize = null;
    public Boolean pendingStop = false;
    /**
     * Volatile, so a write on one thread becomes visible to readers on other threads without
     * taking lock.
     */
    public volatile boolean finished = false;
    public boolean ready = false;
    public boolean failed = false;
    public Object lock = new Object();
    /**
     * An AtomicBoolean, so it can be tested and set in one atomic step.
     */
    public AtomicBoolean saving = new AtomicBoolean(false);
    public DetectState() {
    }
}
