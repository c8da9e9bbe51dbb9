package com.melvetor.android.common.stat;

import java.util.Map;

/**
 * 使用： {@link EventTracker#report}
 * 基础事件
 *
 */
public interface IEvent {

    /**
     * 行为
     */
    EventStat.OpCode op();

    /**
     * 事件描述
     */
    String value();

    /**
     * 事件描述
     */
    Map<String, String> valueMap();

    /**
     * 用于一般打点方法的非服务器通用参数
     * <p>
     * 注意一定不要用这个参数来传普通事件参数
     *
     */
    default Map<String, String> localExtra() {
        // Null means there are no local-only parameters; these go to setExtraParams, not to the
        // reported parameters.
        return null;
    }

    /**
     * 是否采用安全通道、即时上报
     */
    default boolean secureReport() {
        // False means normal, non-immediate reporting.
        return false;
    }
}
