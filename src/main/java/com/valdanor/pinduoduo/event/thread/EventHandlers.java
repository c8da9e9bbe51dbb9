/*
 * Builds two handlers once, at class initialization, each on its own dedicated thread. One serves
 * event logic (EventSender posts responses and callbacks to it), and the other serves database
 * work, so storage operations queue apart from event processing.
 */
package com.valdanor.pinduoduo.event.thread;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class EventHandlers {

    /**
     * 事件逻辑所在的后台线程
     */
    private static final PddHandler eventHandler;
    /**
     * 数据库操作所在线程
     */
    private static final PddHandler eventDbHandler;

    static {
        // Both threads and handlers are created once in this static block, and each getter always
        // returns the same instance.
        HandlerThread eventThread = ThreadPool.getInstance().obtainSubBizHandlerThread(SubThreadBiz.Event, true);
        HandlerThread eventDbThread = ThreadPool.getInstance().obtainSubBizHandlerThread(SubThreadBiz.EventDB, true);
        // Both handlers share ThreadBiz.CS but run on different loopers, so their tasks never
        // share a thread.
        eventHandler = ThreadPool.getInstance().newHandler(ThreadBiz.CS, eventThread.getLooper(), true);
        eventDbHandler = ThreadPool.getInstance().newHandler(ThreadBiz.CS, eventDbThread.getLooper(), true);
    }

    /**
     * @return 事件处理所在线程
     */
    public static PddHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * 事件数据库操作的Handler
     * @return 单独的 PddHandler 用于DB操作
     */
    public static PddHandler getEventDbHandler() {
        return eventDbHandler;
    }
}
