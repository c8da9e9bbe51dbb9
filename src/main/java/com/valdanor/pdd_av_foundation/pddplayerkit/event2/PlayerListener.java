/*
 * Callback contract for a player component: receives events and errors, is attached and detached
 * by a manager, and exposes its key.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event2;

import android.os.Bundle;

public interface PlayerListener {

    void handleEvent(int what, Bundle extra);

    void handleError(int e, Bundle extra);

    /**
     * 移除时任务后操作
     */
    void onDetach();

    /**
     * 添加后操作
     */
    void onAttach();

    void setManager(EventSource sender);

    void setHost(ReceiverEventListener recv);

    String getKey();

    void release();
}
