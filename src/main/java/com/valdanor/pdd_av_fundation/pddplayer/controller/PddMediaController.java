package com.valdanor.pdd_av_fundation.pddplayer.controller;

import com.valdanor.pdd_av_fundation.pddplayer.capability.IPlayerCapability;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDPlayerProtocol;

/**
 * Playback control surface a player implementation exposes; setProtocol chooses player type, play
 * policy and IJK options.
 */
public interface PddMediaController {
    /**
     * 播放方法
     */
    void start();

    /**
     * 暂停
     */
    void pause();

    /**
     * 停止
     */
    void stop();

    /**
     * 预装载播放对象
     */
    void prepare();

    /**
     * 是否正在播放
     * @return 返回是否正在播放
     */
    boolean isPlaying();

    /**
     * 设置播放配置
     * @param protocol PDDPlayerProtocol 播放配置
     */
    void setProtocol(PDDPlayerProtocol protocol);


    /**
     * 跳转到指定时间
     * @param currentTime 目标时间
     */
    void seekTo(long currentTime);

    /**
     * 添加播放性能信息监控
     * @param type 类型
     * @param infoListener 监控接口
     */
    void addPlayerCapability(int type, IPlayerCapability infoListener);

    /**
     * 设置渲染模式
     * @param type 渲染模式
     */
    void setRenderType(int type);

    /**
     * 设置播放声音大小
     * @param leftVol 左声道大小
     * @param rightVol 右声道大小
     */
    void setVolume(float leftVol, float rightVol);

    /**
     * 设置播放是否静音
     * @param tobe 是否静音
     * */
    void setMuted(boolean tobe);

    /**
     * 设置是否自动播放
     * @param tobe 是否自动播放
     */
    void setAutoPlay(boolean tobe);

    /**
     * 添加播放标志
     * @param flag 标志
     */
    void addFlags(int flag);

    /**
     * 移除播放标志
     * @param flag 标志
     */
    void removeFlags(int flag);

    /**
     * 获取当前视频播放时间
     * @return 当前视频播放时间
     */
    long getCurrentPlaybackTime();

    /**
     * 获取播放总时长
     * @return 播放总时长
     */
    long getDuration();

    /**
     * 播放释放
     */
    void release();
}
