/*
 * Runs a callback once the app is idle, choosing the mechanism by API level. On M and newer, an
 * IdleRegistrar posted to the main handler registers an IdleTask. Below M, a foreground listener
 * fires the callback 20 s after the latest foreground entry, if the app is still foreground then.
 * Each hook removes itself after its first callback.
 */
package com.valdanor.pinduoduo.minos.v2.idle;

import android.os.Build;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.minos.v2.Callback;
import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

public class IdleScheduler {

    private void postIdleTask(Callback <Void> callback) {
        PddHandler mainHandler = HandlerBuilder.getMainHandler(ThreadBiz.BS);
        mainHandler.post("Minos#addIdleHandler", new IdleRegistrar(this, callback));
    }

    private void listenForegroundIdle(Callback <Void> callback) {
        Minos.Provider provider = Minos.getProvider();
        if (provider == null) {
            return;
        }

        final Minos.IdleMonitor.ForegroundListener self = new Minos.IdleMonitor.ForegroundListener() {

            final PddHandler handler = HandlerBuilder.getMainHandler(ThreadBiz.BS);

            @Override
            public void onForegroundChanged(boolean foreground) {
                if (foreground) {
                    // The listener itself is the message token, so each foreground event cancels
                    // the pending delayed run and restarts the 20 s wait.
                    handler.removeCallbacksAndMessages(this);
                    handler.postAtTime("Minos#delayIdle", () -> onIdle(callback), this, SystemClock.uptimeMillis() + 20 * 1000);
                }
            }

            private void onIdle(Callback callback) {
                // A run that fires after the app has left the foreground does nothing. The
                // listener stays registered, and the next foreground event reschedules the run.
                if (!Minos.getProvider().getIdleMonitor().isForeground())
                    return;

                //onIdle只需要回调一次，回调后移除listener
                Logger.i("Minos.Idle","onIdle below M");
                callback.onCallback(0, null);
                // Removal is posted as a separate main-thread message rather than done inside the
                // callback.
                handler.post("Minos#removeForegroundListener",() -> removeListener());
            }

            private void removeListener() {
                Minos.getProvider().getIdleMonitor().removeForegroundListener(this);
            }


        };
        provider.getIdleMonitor().addForegroundListener(self);
        // Starts the timer at once when the app is already in the foreground, instead of waiting
        // for a change event.
        if (provider.getIdleMonitor().isForeground()) {
            self.onForegroundChanged(true);
        }
    }

    public void schedule(Callback <Void> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            postIdleTask(callback);
        } else {
            listenForegroundIdle(callback);
        }
    }
}
