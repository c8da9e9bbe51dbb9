package com.valdanor.pinduoduo.lego.v8.component;

public interface ComponentBridge {
    /**
     * Bridge from a component to its host, covering position, text, background, tracking, events
     * and drawing.
     */
    float getX();

    float getY();

    void setText(String text);

    void clearBackground();

    void parseTrackData();

    void warnAnimationUnsupported();

    boolean isReady();

    void onEvent(int event, int depth, Object sender);

    void onFling(float vx, float vy, Object sender);

    void reset();

    void removeDrawListener();

    long getTime();

}
