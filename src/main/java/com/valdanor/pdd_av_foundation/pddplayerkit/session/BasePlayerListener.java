/*
 * Base for player listeners that extends BasePlayer with a controller and a context, and gives
 * handleEvent and handleError empty bodies so that subclasses override only the callbacks they
 * need.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.content.Context;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.event2.BasePlayer;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;

/**
 * 播放器事件监听器基类
 * 提供通用的播放器事件监听功能
 */
public abstract class BasePlayerListener extends BasePlayer implements PlayerEventListener {
    /**
     * 构造函数
     */
    public BasePlayerListener() {
        // Both shorter constructors delegate to the two-argument one, passing null for what they
        // omit.
        this(null, null);
    }

    /**
     * 构造函数
     * @param controller 播放器控制器
     */
    public BasePlayerListener(PlayerController controller) {
        this(controller, null);
    }

    /**
     * 构造函数
     * @param controller 播放器控制器
     * @param context 上下文
     */
    public BasePlayerListener(PlayerController controller, Context context) {
        super(controller, context);
    }

    @Override
    public void handleEvent(int what, Bundle extra) {
        // 默认实现，子类可以覆盖
    }

    @Override
    public void handleError(int what, Bundle extra) {
        // 默认实现，子类可以覆盖
    }
}
