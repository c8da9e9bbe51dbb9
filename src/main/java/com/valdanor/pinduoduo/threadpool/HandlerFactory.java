/*
 * Factory for PddHandler and android.os.Handler objects tied to a ThreadBiz. Two methods take only
 * a biz; the other four also take a Handler.Callback, an autoThrottling flag and a
 * PddHandler.HandlerOverride, plus an explicit Looper, a sub-biz name, or both.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.Looper;

public interface HandlerFactory {
    PddHandler createMainHandler(ThreadBiz biz);
    PddHandler createWorkerHandler(ThreadBiz biz);
    PddHandler createHandler(ThreadBiz biz, Looper looper, Handler.Callback callback, boolean autoThrottling, PddHandler.HandlerOverride handlerOverride);
    PddHandler createHandlerWithCallback(ThreadBiz biz, Handler.Callback callback, boolean autoThrottling, PddHandler.HandlerOverride handlerOverride);
    Handler createLooperNamedHandler(ThreadBiz biz, Looper looper, String simpleSubBiz, Handler.Callback callback, boolean autoThrottling, PddHandler.HandlerOverride handlerOverride);
    Handler createNamedHandler(ThreadBiz biz, String simpleSubBiz, Handler.Callback callback, boolean autoThrottling, PddHandler.HandlerOverride handlerOverride);
}
