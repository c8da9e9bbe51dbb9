/*
 * Bundles the five config objects for one recording so they travel as a single argument, for
 * example to BaseElement.isRecordParamsValid. The constructor stores each reference as given, null
 * included. Only getters exist, so which configs the bundle holds is fixed after construction.
 * Each config's public fields stay mutable and are shared with whoever built it.
 */
package com.valdanor.video_record_core.base.data.config;

public class RecordParams {

    private EffectConfig effectConfig;
    private AudioRecordConfig audioRecordConfig;
    private RecordOptions recordOptions;
    private AudioEncodeConfig audioEncodeConfig;
    private VideoEncodeConfig videoEncodeConfig;

    public RecordParams(EffectConfig effectConfig,
                        AudioRecordConfig audioRecordConfig,
                        RecordOptions recordOptions,
                        AudioEncodeConfig audioEncodeConfig,
                        VideoEncodeConfig videoEncodeConfig) {
        this.effectConfig = effectConfig;
        this.audioRecordConfig = audioRecordConfig;
        this.recordOptions = recordOptions;
        this.audioEncodeConfig = audioEncodeConfig;
        this.videoEncodeConfig = videoEncodeConfig;
    }

    public EffectConfig getEffectConfig() {
        return effectConfig;
    }

    public AudioRecordConfig getAudioRecordConfig() {
        return audioRecordConfig;
    }

    public RecordOptions getRecordOptions() {
        return recordOptions;
    }

    public AudioEncodeConfig getAudioEncodeConfig() {
        return audioEncodeConfig;
    }

    public VideoEncodeConfig getVideoEncodeConfig() {
        return videoEncodeConfig;
    }
}
