/*
 * Restores the home cache off the main thread at application creation, posting
 * HomeCacheManager.restoreCache as an IO task named HomeInitTask#init under the Tool business.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.biztools.HomeCacheManager;

public class HomeInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        // onAppCreate returns before the cache is restored, so code running just after startup
        // can't assume the cache is loaded.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "HomeInitTask#init", new Runnable() {
            @Override
            public void run() {
                HomeCacheManager.restoreCache();
            }
        });
    }
}
