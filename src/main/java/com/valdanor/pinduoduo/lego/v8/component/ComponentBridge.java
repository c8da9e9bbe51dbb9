package com.valdanor.pinduoduo.lego.v8.component;

public interface ComponentBridge {
    /**
     * Playback control of an animation component (LottieNode), called by the script bindings
     * (c_m2 ViewBindings, m2 NativeBindings).
     */
    float getProgress();

    float getMaxFrame();

    void setSource(String source);

    void pause();

    void stop();

    void resume();

    boolean isPlaying();

    void playRange(int startFrame, int endFrame, Object callback);

    void playProgressRange(float startProgress, float endProgress, Object callback);

    void reset();

    void play();

    long getDuration();

    float getSpeed();

}
