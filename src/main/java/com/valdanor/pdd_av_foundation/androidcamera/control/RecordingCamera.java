/*
 * Lets a recording camera take an audio frame callback and return its EncoderConfig.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioFrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.encoder.EncoderConfig;

public interface RecordingCamera {


    void setAudioFrameCallback(AudioFrameCallback audioFrameCallback);

    EncoderConfig getEncoder();
}
