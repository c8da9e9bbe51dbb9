/*
 * Callback interface that gets a ByteBuffer with its rotation, camera id, format and size, plus a
 * no-argument release notice.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

import java.nio.ByteBuffer;

public interface PreviewDataListener {
    void onBufferReady(ByteBuffer bufferData,int rotation,int cameraID,int dataFormat,int bufferSize);
    void onBufferReleased();
}
