/*
 * Fans player events and errors out to every listener held by the EventSource given to the
 * constructor, by wrapping each call in a Notifier that visitAll applies to each listener.
 * Ordinary events go to handleEvent, the -99019 event also feeds ProgressListener implementations
 * with position, duration and buffer values read from the bundle, and errors are logged and then
 * sent to handleError. The same extras Bundle instance is passed to every listener.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.event2.EventSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.event2.PlayerListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.ProgressListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

/**
 * 事件分发器实现
 * 实现 EventListener 接口，负责分发事件到所有注册的监听器
 */
public final class EventDispatcher2 implements EventListener {
    private static final String TAG = "f";

    private EventSource dispatcher;

    /**
     * 构造函数
     * @param l 事件源
     */
    public EventDispatcher2(EventSource l) {
        // The source must be non-null before any event arrives, since both callbacks call visitAll
        // on it without a check.
        dispatcher = l;
    }

    /**
     * 事件回调
     * @param what 事件类型
     * @param extras 附加信息
     */
    @Override
    public void onEvent(final int what, final Bundle extras) {
        if (what != -99019) {
            // 分发事件到所有监听器
            dispatcher.visitAll(new EventSource.Notifier(){
                @Override
                public void visit(PlayerListener listener) {
                    listener.handleEvent(what, extras);
                }
            });

        } else {
            // 特殊处理进度事件
            dispatcher.visitAll(new EventSource.Notifier(){
                @Override
                public void visit(PlayerListener listener) {
                    // A progress listener gets onProgress before handleEvent for the same event;
                    // with null extras it gets only handleEvent, and a missing key reads as 0
                    // through Bundle.getLong.
                    if (listener instanceof ProgressListener && extras != null) {
                        ProgressListener progressListener = (ProgressListener) listener;
                        progressListener.onProgress(extras.getLong("long_cur_pos"),
                                extras.getLong("long_duration"),
                                extras.getLong("long_buffer_percent"));
                    }
                    listener.handleEvent(what, extras);
                }
            });
        }
    }

    /**
     * 错误事件回调
     * @param error 错误类型
     * @param extras 附加信息
     */
    @Override
    public void onErrorEvent(final int error, final Bundle extras) {
        // Errors are logged once here, before any listener sees them.
        PlayerLogger.d(TAG, "", "dispatchErrorEvent error code is " + error + " param bundle is " + extras);
        // 分发错误事件到所有监听器
        dispatcher.visitAll(new EventSource.Notifier() {
            @Override
            public void visit(PlayerListener listener) {
                listener.handleError(error, extras);
            }
        });
    }
}
