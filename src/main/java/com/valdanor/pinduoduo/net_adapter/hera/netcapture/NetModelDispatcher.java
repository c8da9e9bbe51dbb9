/*
 * Sends captured request records to the router-provided INetModelService and to registered
 * listeners from a task on the network thread pool. Callers of dispatch therefore neither wait on
 * the receivers nor see their failures. The service is looked up lazily and cached in a static
 * field. convertHeaders turns OkHttp headers into the map shape that NetModelItem stores.
 */
package com.valdanor.pinduoduo.net_adapter.hera.netcapture;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Headers;

public class NetModelDispatcher {

    /**
     * Stays null until the route exists; once found, it is never cleared here.
     */
    private static INetModelService service;

    public interface NetModelListener {
        void onNetModelItem(NetModelItem item);
    }

    /**
     * Iteration works on a snapshot, so listeners can change while a dispatch runs without a
     * ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<NetModelListener> listeners = new CopyOnWriteArrayList<>();

    public static INetModelService getService() {
        // When the route is missing, this returns null and retries the lookup on the next call.
        if (service == null && Router.hasRoute(INetModelService.KEY)) {
            service = (INetModelService) Router.build(INetModelService.KEY).getGlobalService(INetModelService.class);
        }
        return service;
    }

    public static boolean isDebugMode() {
        INetModelService service = getService();
        if (service != null) {
            return service.isDebugMode();
        }
        return false;
    }


    public static void dispatch(final NetModelItem item) {
        if (item == null) {
            return;
        }


        ThreadPool.getInstance().computeTask(ThreadBiz.Network, "NetModelDispatcher#dispatch", new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d("NetModelDispatcher", "dispatch netModelItem:%s", item);
                    INetModelService service = getService();
                    if (service != null) {
                        service.dispatch(item);
                    }

                    // The service runs before the listeners. Because one try wraps both, an
                    // exception from the service or any listener skips the remaining listeners for
                    // this item.
                    for (NetModelListener listener : listeners) {
                        if (listener != null) {
                            listener.onNetModelItem(item);
                        }
                    }
                } catch (Throwable e) {
                    Logger.e("NetModelDispatcher", "dispatch:%s", NullSafeOps.safeThrowableMessage(e));
                }
            }
        });
    }

    public static HashMap<String, List<String>> convertHeaders(Headers headers) {
        // Never returns null: null headers give an empty map, and a conversion error is logged
        // rather than thrown.
        HashMap<String, List<String>> ret = new HashMap<>();
        if (headers != null) {
            try {
                Map<String, List<String>> temp = headers.toMultimap();
                if (temp != null) {
                    ret.putAll(temp);
                }
            } catch (Throwable e) {
                Logger.e("NetModelDispatcher", "convertHeaders:error:%s", NullSafeOps.safeThrowableMessage(e));
            }
        }


        return ret;
    }

}
