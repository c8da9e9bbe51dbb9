package com.valdanor.pdd_av_fundation.pddplayer.mediaplayer;

import android.content.Context;
import android.view.Surface;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.IMessenger;
import com.media.tronplayer.misc.IMediaDataSource;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.listener.VideoListener;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProperty;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;

import java.util.List;

/**
 * 播放器内核接口
 *
 * @param <T> 具体的播放器内核类型
 */
public interface IPlayerCoreManager<T> {
    /**
     * 视频播放地址
     *
     * @param url 地址
     */
    void setDataSource(String url, String[] keys, String[] values);

    /**
     * Sets the data source (IMediaDataSource) to use.
     */
    void setDataSource(IMediaDataSource dataSource);

    /**
     * A third way to give the data source, by an int file descriptor, besides a URL and an
     * IMediaDataSource.
     */
    void setDataSourceFd(int fd);

    /**
     * 异步准备
     */
    int prepareAsync();

    /**
     * 播放器同步prepare
     */
    @Deprecated
    void prepare();

    /**
     * 播放
     */
    int start();

    /**
     * 停止
     */
    int stop();

    /**
     * 暂停
     */
    int pause();

    /**
     * 重设
     */
    void reset();

    /**
     * 释放
     */
    int release();

    /**
     * 设置设置surface
     */
    void setSurface(Surface surface);

    /**
     * 设置音量
     *
     * @param leftVolume  leftVolume
     * @param rightVolume rightVolume
     */
    void setVolume(float leftVolume, float rightVolume);

    /**
     * 设置倍速播放
     *
     * @param speed speed
     */
    void setSpeed(float speed);

    /**
     * 获取当前播放video的宽
     */
    int getVideoWidth();

    /**
     * 获取当前播放video的高
     */
    int getVideoHeight();

    /**
     * 获取当前播放video的SarNum
     */
    int getVideoSarNum();

    /**
     * 获取当前播放video的SarDen
     */
    int getVideoSarDen();

    /**
     * 上报
     */
    void report();

    /**
     * 当前播放位置
     */
    long getCurrentPosition(boolean normalized);

    /**
     * Seeks to a position given in milliseconds. The int result is a status code, like the other
     * control calls.
     */
    int seekTo(long msec);

    /**
     * 是否播放中
     *
     * @return bool
     */
    boolean isPlaying();

    void setIsCloseMediaCodec(boolean isClose);

    void setOption(PlayerOption option);

    /**
     * Same input as setOption, but the work thread carries it out. setOption keeps the caller's
     * thread.
     */
    void setOptionInWorkThread(PlayerOption option);

    /**
     * Applies a batch of options in one call instead of calling setOption once per item.
     */
    void setOptionList(List<PlayerOption> optionList);

    /**
     * 更改播放场景
     */
    void setPlayScenario(int scenario);

    /**
     * 视频时长
     */
    long getDuration();

    /**
     * 是否循环播放
     */
    boolean isLoop();

    /**
     * 设置用户进行用户数据解析
     *
     * @param enable 是否开启用户数据解析
     */
    void setUserDataDecodeEnabled(boolean enable);

    /**
     * 设置视频事件回调
     */
    void setVideoListener(VideoListener listener);

    /**
     * @param key   key
     * @param value value
     */
    void setBusinessInfo(String key, String value);

    /**
     * 设置预创建
     */
    void setPreCreateCodecInfo(String type, boolean enableSurface, boolean enableRenderer);

    /**
     * 设置播放器内核
     */
    boolean initMediaPlayer(Context context, PlayerProtocol protocol);

    /**
     * 注入代理
     */
    void setProtocol(PlayerProtocol protocol);

    void setProperty(PlayerProperty property);

    /**
     * Reads a value by an int key. The result is an IParameter, not the PlayerProperty type that
     * setProperty takes.
     */
    IParameter getProperty(int what);

    /**
     * Gives out the underlying kernel player, so callers can reach it without going through this
     * manager.
     */
    TronMediaPlayer getTronMediaPlayer();

    void clearSurfaceView();

    /**
     * Sets the state the player is in now. setTargetStateV2 sets the state it is heading to. The
     * two take the same int range and are kept apart.
     */
    void setPlayerStateV2(int toState);

    void setTargetStateV2(int toState);

    /**
     * 主线程回调
     */
    default void mainRun(Runnable runnable) {
    }

    /**
     * 播放器线程回调
     */
    void workRun(Runnable runnable);

    /**
     * Accepts the messenger the native player calls back through.
     */
    void setMessenger(IMessenger messenger);
    /**
     * 上报before
     */
    void reportBefore();

    /**
     * 立即开始播放
     */
    void startImmediately();
}
