/*
 * Each play mode carries two endpoint paths and a display label: PlayerTypeV1Presenter posts to
 * getPath, and PlaySession.toString prints the label.
 */
package com.valdanor.station.personal.monitor.presenter.player;

public enum PlayType {
    LIVE("/api/orion/vision/media/play", "/api/orion/vision/media/play/v2", "直播"),
    PLAY_BACK("/api/orion/vision/media/playback", "/api/orion/vision/media/playback/v2", "选择时间回放"),
    OP_PLAY_BACK("/api/orion/vision/media/operatePlayback", "/api/orion/vision/media/operatePlayback/v2", "按操作记录回放"),
    ;

    private String path;

    /**
     * For each constant, this holds the /v2 form of the same endpoint.
     */
    private String pathV2;

    private String label;

    PlayType(String path, String pathV2, String label) {
        this.path = path;
        this.pathV2 = pathV2;
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public String getPathV2() {
        return pathV2;
    }

    public String getLabel() {
        return label;
    }
}
