/*
 * Mutable holder of recording and video settings, which elements read through RecordParams. The
 * constructor leaves surface, metrics, effectFilter, psnrMeter and bufferCount at null or zero.
 */
package com.valdanor.video_record_core.base.data.config;

import android.view.Surface;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.EffectFilter;
import com.valdanor.video_record_core.psnr.PsnrManager;

import java.util.concurrent.ConcurrentHashMap;

public class RecordOptions {
    public int mode;
    public int frameRate;
    public Size resolution;
    public float speed;
    public long startTime;
    public Surface surface;

    public int bufferCount;

    public ConcurrentHashMap<String, Integer> metrics;
    public int sourceCount;

    public EffectFilter effectFilter;
    public boolean enabled;

    public PsnrManager psnrMeter;
    public int gopSize;
    public int crf;
    public int bitrateKbps;

    public boolean paused;

    public int angle;
    public boolean muted;

    public float threshold;

    public int layers;

    public RecordOptions() {
        mode = 0;
        frameRate = 30;
        // Default is 1280x720 at 30 fps. Reading bitrateKbps as kilobits per second, 4000 at 30
        // fps averages 4,000,000 / 30 ≈ 133,333 bits per frame.
        resolution = new Size(1280, 720);
        speed = 1.0f;
        startTime = 0;

        sourceCount = 1;
        enabled = false;

        gopSize = 3;
        crf = 22;
        bitrateKbps = 4000;

        paused = false;

        angle = 90;
        muted = false;

        threshold = 0.1f;

        layers = 2;
    }
}
