/*
 * Tracks whether the app is in the foreground from a process that may not be the main one, and
 * passes start, exit, foreground and background events to an AppLifecycleListener and to weakly
 * held ForegroundStateListeners. Creating the singleton starts an asynchronous foreground query.
 * Its answer arrives in isAppOnForeground, which seeds appForeground, registers for four status
 * messages, and either connects to the package's process or sets pendingInit. After that, state
 * changes arrive as messages in onReceive. A dropped connection makes onServiceDisconnected
 * synthesize background and exit events and rebroadcast them with a flag that onReceive skips.
 */
package com.valdanor.pinduoduo.util;

import android.app.PddActivityThread;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import cc.dorteza.ipcinvoker.event.a_2;
import cc.dorteza.ipcinvoker.event.c;
import cc.dorteza.ipcinvoker.event.d;
import cc.dorteza.ipcinvoker.l;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.lifecycle.AppLifecycleListener;
import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.appstatus.AppStatusCallback;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppNoMainProcessStatusManager implements ServiceConnection, d, MessageReceiver, AppOnForegroundUtils.ForegroundCallback {
    private final static String TAG = "AppNoMainProcessStatusManager";
    /**
     * Callbacks waiting for the first foreground answer. isAppOnForeground notifies a copy of them
     * and then clears the list, so each queued entry is called once per flush.
     */
    private static final List<AppStatusCallback> appStatusCallbacks = new ArrayList<>();
    /**
     * Weak references let listeners be garbage-collected without being removed. The copy-on-write
     * list means each dispatch loop iterates a snapshot, so adding or removing a listener during
     * dispatch does not throw ConcurrentModificationException.
     */
    private final List<WeakReference<ForegroundStateListener>> stateListeners = new CopyOnWriteArrayList<>();
    private static volatile AppNoMainProcessStatusManager instance;
    private static volatile boolean initialized;

    private static AppLifecycleListener listener;

    private boolean appForeground;
    private boolean activityStarted;
    /**
     * True when the package's process was not alive at the first answer, or after the connection
     * dropped. While it is true, the next front message retries registerServiceConnection.
     */
    private boolean pendingInit;
    private boolean serviceRegistered;

    private AppNoMainProcessStatusManager() {
        Logger.i(TAG, "init non-main process foreground status");
        // The answer comes back through isAppOnForeground, so none of the state fields below hold
        // a real value until that call has run.
        AppOnForegroundUtils.queryForegroundStateAsync(this);
    }

    public static void setListener(AppLifecycleListener lifecycleListener) {
        listener = lifecycleListener;
    }

    /**
     * Double-checked locking on the volatile instance means concurrent first calls build only one
     * manager, and so start only one foreground query.
     */
    public static AppNoMainProcessStatusManager getInstance() {
        if (instance == null) {
            synchronized (AppNoMainProcessStatusManager.class) {
                if (instance == null) {
                    instance = new AppNoMainProcessStatusManager();
                }
            }
        }
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public void handleCallback(Bundle data) {
        Logger.i(TAG, "onCallback service");
    }

    public boolean isAppForeground() {
        return appForeground;
    }

    private final class BundleEventListener extends a_2<Bundle> {

    }

    @Override
    public void isAppOnForeground(boolean appOnForeground) {
        appForeground = appOnForeground;
        // Registered before the process check, so status messages arrive whether or not a
        // connection can be made.
        registerMessageReceiver();

        if (isMainProcess()) {
            registerServiceConnection();
        } else {
            pendingInit = true;
            // Without a live process for the package, the query's answer is overridden: the app is
            // treated as in the background until a front message arrives.
            appForeground = false;
        }

        Logger.i(TAG, "isAppOnForeground  init status %b", appForeground);

        if (!appStatusCallbacks.isEmpty()) {
            List<AppStatusCallback> callbacks = new ArrayList<>(appStatusCallbacks);
            for (AppStatusCallback callback : callbacks) {
                if (callback != null) {
                    callback.onStatusReady(appForeground);
                }
            }
            appStatusCallbacks.clear();
        }

        initialized = true;
    }

    private void sendBackgroundMessage() {
        // With this flag off, no background message is broadcast, although notifyBackground has
        // already run locally.
        if (!AbTest.instance().isFlowControl("ab_base_utils_status_600", false)) return;

        JsonMessage jsonMessage = new JsonMessage();
        jsonMessage.name = "app_go_to_back_4750";
        jsonMessage.put("from_app_no_main_process_status", true);
        MessageCenter2.getInstance().sendMessage(jsonMessage);
    }

    private void sendExitMessage() {
        if (!AbTest.instance().isFlowControl("ab_base_utils_status_exit_640", false)) return;

        JsonMessage jsonMessage = new JsonMessage();
        jsonMessage.name = "app_last_activity_exit_4750";
        jsonMessage.put("from_app_no_main_process_status", true);
        MessageCenter2.getInstance().sendMessage(jsonMessage);
    }

    /**
     * All four notify methods follow one pattern: update the state field first, call the single
     * static AppLifecycleListener, then call every live ForegroundStateListener, skipping null
     * references and references already cleared.
     */
    private void notifyFirstActivityStart() {
        activityStarted = true;
        AppLifecycleListener appListener = listener;
        if (appListener != null) {
            appListener.onAppStart();
        }
        if (stateListeners.isEmpty()) {
            return;
        }
        for (WeakReference<ForegroundStateListener> weakReference : stateListeners) {
            if (weakReference == null) {
                continue;
            }
            ForegroundStateListener foregroundStateListener = weakReference.get();
            if (foregroundStateListener == null) {
                continue;
            }
            foregroundStateListener.onFirstActivityStart();
        }
    }

    private void notifyActivityExit() {
        activityStarted = false;
        AppLifecycleListener appListener = listener;
        if (appListener != null) {
            appListener.onAppExit();
        }
        if (stateListeners.isEmpty()) {
            return;
        }
        for (WeakReference<ForegroundStateListener> weakReference : stateListeners) {
            if (weakReference == null) {
                continue;
            }
            ForegroundStateListener foregroundStateListener = weakReference.get();
            if (foregroundStateListener == null) {
                continue;
            }
            foregroundStateListener.onExit();
        }
    }

    private void notifyForeground() {
        appForeground = true;
        AppLifecycleListener appListener = listener;
        if (appListener != null) {
            appListener.onEnterForeground();
        }
        if (stateListeners.isEmpty()) {
            return;
        }
        for (WeakReference<ForegroundStateListener> weakReference : stateListeners) {
            if (weakReference == null) {
                continue;
            }
            ForegroundStateListener foregroundStateListener = weakReference.get();
            if (foregroundStateListener == null) {
                continue;
            }
            foregroundStateListener.onForeground();
        }
    }

    private void notifyBackground() {
        appForeground = false;
        AppLifecycleListener appListener = listener;
        if (appListener != null) {
            appListener.onEnterBackground();
        }
        if (stateListeners.isEmpty()) {
            return;
        }
        for (WeakReference<ForegroundStateListener> weakReference : stateListeners) {
            if (weakReference == null) {
                continue;
            }
            ForegroundStateListener foregroundStateListener = weakReference.get();
            if (foregroundStateListener == null) {
                continue;
            }
            foregroundStateListener.onBackground();
        }
    }

    private void registerMessageReceiver() {
        MessageCenter2.getInstance().registerReceivers(this, Arrays.asList(
                "app_go_to_front_4750",
                "app_go_to_back_4750",
                "app_last_activity_exit_4750",
                "app_first_activity_start_4750"));
    }

    private void registerServiceConnection() {
        // serviceRegistered holds the boolean that l.d returned for the package name and this
        // instance. If that was false, a later call runs the registration again.
        if (serviceRegistered) {
            return;
        }
        // Listen for process status.
        serviceRegistered = l.d(AppBuildConfig.packageName, this);
        // BundleEventListener is passed only as a class object, together with the package name.
        // This instance is then handed to the result through b.
        c<Bundle> cOnBootedChange = new c<>(AppBuildConfig.packageName, BundleEventListener.class);
        cOnBootedChange.b(this);
        Logger.i(TAG, "registerServiceConnection %b", serviceRegistered);
    }

    @Override
    public void onBindingDied(ComponentName componentName) {
        Logger.i(TAG, "onBindingDied");
    }

    @Override
    public void onCallback(Object callback) {
        handleCallback((Bundle) callback);
    }

    @Override
    public void onNullBinding(ComponentName componentName) {
        Logger.i(TAG, "onNullBinding");
    }

    @Override
    public void onReceive(JsonMessage jsonMessage) {
        Logger.i(TAG, "onReceive %s:::%b", jsonMessage.name, pendingInit);

        String name = jsonMessage.name;
        // A switch on a null String throws NullPointerException, so null and empty names are
        // dropped before it.
        if (TextUtils.isEmpty(name)) return;

        switch (name) {
            case "app_go_to_front_4750":
                // A front message is where a failed or dropped connection is retried, but only
                // while the package's process is alive. Otherwise pendingInit stays true.
                if (pendingInit && isMainProcess()) {
                    registerServiceConnection();
                    pendingInit = false;
                }
                notifyForeground();
                break;
            case "app_go_to_back_4750":
                // optBoolean returns false when the key is missing. Only messages that set the
                // flag are skipped, such as those built by sendBackgroundMessage and
                // sendExitMessage.
                if (jsonMessage.data.optBoolean("from_app_no_main_process_status", false)) {
                    Logger.i(TAG, "kill back");
                    return;
                }
                notifyBackground();
                break;
            case "app_last_activity_exit_4750":
                if (jsonMessage.data.optBoolean("from_app_no_main_process_status", false)) {
                    Logger.i(TAG, "kill exit");
                    return;
                }
                notifyActivityExit();
                break;
            case "app_first_activity_start_4750":
                notifyFirstActivityStart();
                break;
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Logger.i(TAG, "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Losing the connection is treated as the app leaving. A foreground state becomes
        // background and a started activity becomes exited, each reported locally first and then
        // broadcast. For example, being in the foreground with an activity started produces
        // onEnterBackground and the back message, then onAppExit and the exit message.
        if (appForeground) {
            notifyBackground();
            sendBackgroundMessage();
        }

        if (activityStarted) {
            notifyActivityExit();
            sendExitMessage();
        }

        Logger.i(TAG, "onServiceDisconnected");
        // Tells the next front message to reconnect once the package's process is alive again.
        pendingInit = true;
    }

    private boolean isMainProcess() {
        // Asks DeviceUtils.isProcessAlive about the package name, the same check
        // AppOnForegroundUtils makes before attempting IPC.
        return DeviceUtils.isProcessAlive(PddActivityThread.getApplication(), AppBuildConfig.packageName);
    }

    /**
     * The two default methods let an implementer handle only foreground and background changes.
     */
    public interface ForegroundStateListener {
        void onBackground();
        void onForeground();

        default void onFirstActivityStart() {}
        default void onExit() {}
    }
}
