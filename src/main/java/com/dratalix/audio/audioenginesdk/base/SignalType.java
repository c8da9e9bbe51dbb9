package com.dratalix.audio.audioenginesdk.base;

/**
 * Signal ids, each a distinct power of two, so several can be ORed into one int; for example,
 * PAUSE | FLUSH = 132.
 */
public class SignalType {
    public static final int UNKNOWN = 0;
    public static final int START = 1;
    public static final int STOP = 2;
    public static final int PAUSE = 4;
    public static final int RESUME = 8;
    public static final int SEGMENT = 16;
    public static final int EOS = 32;
    public static final int CLEAN = 64;
    // 刷新
    public static final int FLUSH = 128;
    // 更新分辨率
    public static final int UPDATE_RESOLUTION = 1024;
    // 重连
    public static final int RECONNECT = 2048;

    // 进入后台
    public static final int RESIGN_ACTIVE = 4096;
    // 后台转前台
    public static final int BECAME_ACTIVE = 8192;
    /**
     * Like the others, these are bits above the ones before them, so they can be combined without
     * overlap.
     */
    public static final int SET_AUDIENCE_MIRROR = 16384;

    public static final int SEND_CUSTOM_SEI = 32768;

}
