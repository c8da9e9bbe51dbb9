/*
 * Turns per-Activity callbacks into app-wide transitions using two counters.
 * Created-minus-destroyed activities mark app start on the first create and exit on the last
 * destroy. Started-minus-stopped activities mark foreground when the count rises from 0 to 1 and
 * background when it falls back to 0. Each transition goes first to a built-in default listener,
 * which logs and posts a named message through MessageCenter2, and then through dispatchState to
 * the single external listener and the registered list. Start and stop callbacks are also
 * forwarded to a ContainerLifecycleManager, which keeps its own count. When an AB flag is on, the
 * default foreground message is held back until a startup stage completes.
 */
package com.melvetor.android.common.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.startup.StartupComponent;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityFrontChangeReporter;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleManager extends ActivityLifecycleAdapter {
    private static final String TAG = "Pdd.ActivityLifecycleManager";
    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance.
     */
    private static volatile ActivityLifecycleManager instance;
    /**
     * Copy-on-write lets dispatch iterate while listeners add or remove themselves. Creation in
     * addListener is synchronized.
     */
    private static volatile CopyOnWriteArrayList<AppLifecycleListener> listeners;
    /**
     * True while at least one activity is started; read by isInBackground and onDelayedForeground.
     */
    private boolean isForeground;
    /**
     * Static, but assigned only in the constructor, so it holds the listener of the single
     * instance that getInstance builds.
     */
    private static AppLifecycleListener defaultListener;
    /**
     * A single slot, replaced by each setExternalListener call; it hears every transition before
     * the list listeners do.
     */
    private static AppLifecycleListener externalListener;
    /**
     * Started but not yet stopped activities; the guard in onAppActivityStopped keeps it from
     * going below zero.
     */
    private int activityStartCount;
    /**
     * Created minus destroyed activities; zero means no activity is alive.
     */
    private int activityCreateCount;
    private final ContainerLifecycleManager containerManager;
    /**
     * Read once at construction, so a change to the AB value takes effect only in a new process.
     */
    private boolean delayForegroundEnabled;
    /**
     * Starts true; while it and the delay flag are both true, the default listener's foreground
     * message is skipped. It is cleared by the first background transition or by
     * onDelayedForeground, whichever comes first.
     */
    private boolean foregroundPending;

    private ActivityLifecycleManager() {
        activityStartCount = 0;
        activityCreateCount = 0;
        isForeground = false;
        containerManager = new ContainerLifecycleManager();
        // Defaults to false when the AB value is absent, which disables delayed foreground
        // entirely.
        delayForegroundEnabled = StartupAbHelper.getAb("ab_delay_start_foreground_6370", false);
        foregroundPending = true;
        defaultListener = new AppLifecycleListener() {
            @Override
            public void onAppStart() {
                Logger.i(TAG, "App start");
                JsonMessage jsonMessage = new JsonMessage();
                jsonMessage.name = "app_first_activity_start_4750";
                MessageCenter2.getInstance().sendMessage(jsonMessage);
            }

            @Override
            public void onEnterBackground() {
                // Going to background before startup completes ends the delay, so the next
                // foreground message is sent at once and onDelayedForeground does nothing.
                if (delayForegroundEnabled) foregroundPending = false;
                Logger.i(TAG, "Go to background");
                JsonMessage jsonMessage = new JsonMessage();
                jsonMessage.name = "app_go_to_back_4750";
                jsonMessage.put("foreground_state_change_timestamp", TimeStamp.getRealLocalTimeV2());
                MessageCenter2.getInstance().sendMessageOptionally(jsonMessage, true);
            }

            @Override
            public void onAppExit() {
                Logger.i(TAG, "App exit");
                JsonMessage jsonMessage = new JsonMessage();
                jsonMessage.name = "app_last_activity_exit_4750";
                MessageCenter2.getInstance().sendMessage(jsonMessage);
            }

            @Override
            public void onEnterForeground() {
                // With the delay on, a foreground reached before startup completes is skipped
                // here; onDelayedForeground sends it later if the app is still in front.
                if (delayForegroundEnabled && foregroundPending) return;
                Logger.i(TAG, "Go to front");
                JsonMessage jsonMessage = new JsonMessage();
                jsonMessage.name = "app_go_to_front_4750";
                jsonMessage.put("foreground_state_change_timestamp", TimeStamp.getRealLocalTimeV2());
                MessageCenter2.getInstance().sendMessageOptionally(jsonMessage, true);
            }
        };
        // Must run after defaultListener and the two flags are set, because the posted callback
        // reads all of them.
        registerDelayedForeground();
    }

    /**
     * Passing null stops external notifications; a later call replaces the earlier listener.
     */
    public static void setExternalListener(AppLifecycleListener listener) {
        externalListener = listener;
    }

    /**
     * Reports whether getInstance has run, without creating the instance.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    public static ActivityLifecycleManager getInstance() {
        if (instance == null) {
            synchronized (ActivityLifecycleManager.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so that two first callers cannot each create a list and lose a listener;
     * addIfAbsent ignores a listener already in the list.
     */
    public static synchronized void addListener(AppLifecycleListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.addIfAbsent(listener);
    }

    /**
     * Not synchronized: it reads the volatile field, and removing before any add, or removing an
     * absent listener, does nothing.
     */
    public static void removeListener(AppLifecycleListener listener) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        listeners.remove(listener);
    }

    private void onAppActivityStarted(Activity activity) {
        Logger.i(TAG, "onAppActivityStarted=%s,c=%d", activity, activityStartCount);
        // Post-increment compares the old value: going from 0 to 1 fires foreground, while going
        // from 1 to 2 only counts.
        if (activityStartCount++ == 0) {
            isForeground = true;
            if (defaultListener != null) defaultListener.onEnterForeground();
            dispatchState(State.TO_FOREGROUND);
        }
    }

    private void onAppActivityStopped(Activity activity) {
        Logger.i(TAG, "onAppActivityStopped=%s,c=%d", activity, this.activityStartCount);
        int c = activityStartCount;
        // A stop with no matching start is reported and ignored, which keeps the count at zero
        // instead of negative.
        if (c <= 0) {
            ActivityFrontChangeReporter.reportFrontChangeIfAbnormal(activity, c);
            Logger.i(TAG, "onAppActivityStopped.frontChangeCount=0,onStart lifecycle  don't exec app background");
            return;
        }
        activityStartCount = c - 1;
        // Only the stop that takes the count from 1 to 0 fires background; from 2 to 1 it only
        // counts.
        if (activityStartCount == 0) {
            isForeground = false;
            if (defaultListener != null) defaultListener.onEnterBackground();
            dispatchState(State.TO_BACKGROUND);
        }
    }

    /**
     * The external listener is notified before the list; list listeners run in insertion order
     * over a copy-on-write snapshot, and an unknown state is ignored.
     */
    private void dispatchState(int state) {
        if (externalListener != null) {
            switch (state) {
                case State.START:
                    externalListener.onAppStart();
                    break;
                case State.TO_BACKGROUND:
                    externalListener.onEnterBackground();
                    break;
                case State.EXIT:
                    externalListener.onAppExit();
                    break;
                case State.TO_FOREGROUND:
                    externalListener.onEnterForeground();
                    break;
                default:
                    break;
            }
        }
        // The list stays null until the first addListener call.
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (AppLifecycleListener listener : listeners) {
            switch (state) {
                case State.START:
                    listener.onAppStart();
                    break;
                case State.TO_BACKGROUND:
                    listener.onEnterBackground();
                    break;
                case State.EXIT:
                    listener.onAppExit();
                    break;
                case State.TO_FOREGROUND:
                    listener.onEnterForeground();
                    break;
                default:
                    break;
            }
        }
    }

    private void registerDelayedForeground() {
        // With the flag off, no stage listener is registered and foreground messages are never
        // held back.
        if (!delayForegroundEnabled) return;
        StartupComponent.registerStageListener(new StartupStageListener() {
            @Override
            public void onComplete(boolean stateFatal) {
                // The stateFatal value is ignored; the delayed foreground work is posted to the UI
                // task pool instead of running inside the stage callback.
                ThreadPool.getInstance().uiTask(ThreadBiz.PddUI, "AppLifecycleManager#delayForeground", () -> onDelayedForeground());
            }
        });
    }

    private void onDelayedForeground() {
        // Clearing the flag before sending makes this act once; if the app is already in
        // background, nothing is sent and later foregrounds send normally.
        if (!foregroundPending) return;
        foregroundPending = false;
        if (isForeground) {
            if (defaultListener != null) defaultListener.onEnterForeground();
        }
    }

    public boolean isInBackground() {
        // Outside the main process, and only when reporting is enabled, it records a stack trace
        // but still returns the local value.
        if (AppStatusManager.isInitErrorReportEnabled() && !ProcessInfo.isMainProcess()) {
            Throwable e = new Throwable("use AppLifecycleManager not in main");
            Logger.i(TAG, "trace  is ", e);
            ActivityFrontChangeReporter.reportThrowable(e);
        }
        // Before any activity has started this returns true.
        return !isForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.i(TAG, "onActivityCreated=%s", activity);
        // Only the first create (count going from 0 to 1) fires app start.
        if (activityCreateCount++ == 0) {
            if (defaultListener != null) defaultListener.onAppStart();
            dispatchState(State.START);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The app-level count is updated before the container manager sees the same activity.
        onAppActivityStarted(activity);
        containerManager.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        onAppActivityStopped(activity);
        containerManager.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Pre-decrement: with 2 created activities, the first destroy leaves 1 and sends nothing,
        // and the second reaches 0 and fires app exit.
        if (--activityCreateCount == 0) {
            if (defaultListener != null) defaultListener.onAppExit();
            dispatchState(State.EXIT);
        }
    }
}
