/*
 * Unencoded video frame identified by sourceId and timestamp. The only constructor marks it as a
 * TEXTURE source and leaves bufferInfo and eglContext null. sourceKind becomes BUFFER only if it
 * is set after construction.
 */
package com.valdanor.video_record_core.base.data.frame;

import android.opengl.EGLContext;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.pipeline.EffectPipeline;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VideoSourceFrame extends MediaFrame {

    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoSourceFrameType {
        int TEXTURE = 1;
        int BUFFER = 2;
    }

    public EffectPipeline.BufferInfo bufferInfo;
    public int sourceKind;
    public EGLContext eglContext;
    public int sourceId;

    public VideoSourceFrame(int sourceId, long timestamp) {
        super.type = MediaFrameType.VIDEO_SOURCE_FRAME;
        sourceKind = VideoSourceFrameType.TEXTURE;
        this.sourceId = sourceId;
        super.timestamp = timestamp;
    }

}
