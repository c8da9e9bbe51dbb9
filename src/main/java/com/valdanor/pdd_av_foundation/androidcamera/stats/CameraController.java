/*
 * Groups the per-camera stats holders (FaceStats, CameraStateFlags, RenderStats), which are
 * created with the object and never replaced, together with a tracker callback and identifying
 * strings. The callback and camera id are read and written under this object's lock, so a thread
 * that sets them is seen by one that gets them.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

public class CameraController {
    private CameraStatsTracker callback;
    private FaceStats frameStats = new FaceStats();
    private String cameraId;
    private String deviceName;
    private int state = 0;
    private CameraStateFlags flags = new CameraStateFlags();
    private RenderStats listeners = new RenderStats();

    public RenderStats getListeners() {
        return listeners;
    }

    public CameraStateFlags getFlags() {
        return flags;
    }

    public FaceStats getFrameStats() {
        return frameStats;
    }

    public synchronized void setCallback(CameraStatsTracker callback) {
        this.callback = callback;
    }

    public synchronized CameraStatsTracker getCallback() {
        return callback;
    }

    /**
     * The id is passed on to frameStats.setScene inside the same lock, so a concurrent getCameraId
     * cannot see the new id before the scene update has been made.
     */
    public synchronized void setCameraId(String id) {
        cameraId = id;
        frameStats.setScene(id);
    }

    public synchronized String getCameraId() {
        return cameraId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
