/*
 * Static entry point that holds the single client and the process names. setup() checks its
 * arguments, records the setup time and safe-mode flag, resolves the current and package process
 * names, builds an AlmightyClientImpl, optionally starts the console, runs the client's setup and
 * then derives the container process from the container scope. start() needs a stored delegate
 * whose isDebuggable() is true and an existing client. It may create the IPC invoker and register
 * eventCallback on a channel named after processName, then reads an AB flag and hands over to the
 * client's start(). Received bundles are sent to EventManager or UnicastEventCenter according to
 * their "action" string.
 */
package com.valdanor.almighty.client.core;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import cc.dorteza.ipcinvoker.event.c;
import cc.dorteza.ipcinvoker.event.d;
import cc.dorteza.ipcinvoker.i_2;

import com.valdanor.almighty.client.console.AlmightyConsole;
import com.valdanor.almighty.client.console.ConsoleOutput;
import com.valdanor.almighty.client.console.state.ConsoleState;
import com.valdanor.almighty.client.environment.AlmightyEnvironment;
import com.valdanor.almighty.client.ipc.AlmightyBundleEvent;
import com.valdanor.almighty.client.queue.AlmightyExecutor;
import com.valdanor.almighty.context.ContextHolder;
import com.valdanor.almighty.eventbus.EventManager;
import com.valdanor.almighty.eventbus.UnicastEventCenter;
import com.valdanor.almighty.eventbus.event.AlmightyEvent;
import com.valdanor.almighty.core.AiMode;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.util.DeviceSupport;
import com.valdanor.core.log.Logger;

/**
 * SDK 入口
 */
public class AlmightyClientManager {

    private static final String TAG = "Almighty.AlmightyClientManager";

    /**
     * Taken from the delegate's getSdkVersion(). It is used as the IPC invoker's and the event
     * channel's name, and as the default container process.
     */
    private static String processName;
    private static String currentProcess;
    private static String mainProcess;
    /**
     * Derived once by updateContainerProcess after the client's setup.
     */
    private static String containerProcess;
    private static long setupTime;
    /**
     * Copied from delegate.isSafeMode() during setup().
     */
    private static boolean enabled;
    /**
     * Non-null only once setup() has passed its argument and process-name checks. After that,
     * further setup() calls do nothing.
     */
    private static volatile AlmightyClient client;
    /**
     * Created at most once, in the first start() call that meets its conditions.
     */
    private static i_2 ipcInvoker;
    private static c<Bundle> eventChannel;
    private static AlmightyEnvironment delegate;
    // 禁止 Almighty 跑到业务引擎进程
    private static boolean forbidFrameworkProcess;
    private static boolean flagSet;
    private static ConsoleState consoleInfo;
    /**
     * True only when the AB string is exactly "true".
     */
    private static boolean foregroundAbEnabled = false;
    private static final AlmightyExecutor consoleHelper = AlmightyExecutor.getInstance();
    private static d<Bundle> eventCallback = new d<Bundle>() {

        public void handleBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            // Points the bundle at this class's loader so getParcelable can unmarshal
            // AlmightyEvent objects coming from another process.
            bundle.setClassLoader(AlmightyClientManager.class.getClassLoader());
            // A missing action reads as "" and falls to the default case, so the bundle is
            // ignored.
            String action = bundle.getString("action", "");
            String pluginId = bundle.getString("pluginId", "");
            switch (action) {
                case "publishEvent": {
                    AlmightyEvent event = bundle.getParcelable("param");
                    // Both a non-empty pluginId and a decoded event are needed; otherwise the
                    // bundle is dropped with no log.
                    if (!TextUtils.isEmpty(pluginId) && event != null) {
                        Logger.i(TAG, "onCallback: recv publishEvent pluginId %s, event %s",
                                pluginId, event.toString());
                        EventManager.publishEvent(pluginId, event);
                    }
                    break;
                }
                case "publishUnicastEvent": {
                    AlmightyEvent unicastEvent = bundle.getParcelable("param");
                    if (!TextUtils.isEmpty(pluginId) && unicastEvent != null) {
                        Logger.i(TAG, "onCallback: recv publishEvent pluginId %s, unicastEvent %s",
                                pluginId, unicastEvent.toString());
                        // Unicast delivery takes its stream and sender ids from the event itself,
                        // alongside the bundle's pluginId.
                        String streamId = unicastEvent.getStreamId();
                        String senderId = unicastEvent.getSenderId();
                        UnicastEventCenter.getInstance().publish(pluginId, streamId, senderId, unicastEvent);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onCallback(Bundle obj) {
            handleBundle(obj);
        }

    };

    /**
     * Stores a new channel built from ipcChannelName and AlmightyBundleEvent.class and passes the
     * shared eventCallback to its b method. Each call replaces the previous channel field.
     */
    private static void registerEventListener(final String ipcChannelName) {
        eventChannel = new c<>(ipcChannelName, AlmightyBundleEvent.class);
        eventChannel.b(eventCallback);
    }

    /**
     * 返回 {@link AlmightyClient} 实例
     *
     * @return 若返回 null，表示 SDK 未初始化，无法返回实例
     */
    public static AlmightyClient getAlmightyClient() {
        return client;
    }

    /**
     * 返回应用的 {@link Context} 对象
     */
    public static Context getContext() {
        if (client == null) {
            return null;
        }
        return client.getContext();
    }

    /**
     * 调用 {@link AlmightyClient} 的 {@link AlmightyClient#setup} 方法，setup 仅仅只会执行一次，
     * 若执行过 setup ，再次调用本方法不会执行任何操作
     *
     * @param context  {@link Context} 对象
     * @param delegate {@link AlmightyEnvironment} 对象，包含初始化相关数据
     */
    public static synchronized void setup(Context context, AlmightyEnvironment delegate) {
        // Null arguments throw before any static state is touched.
        if (delegate == null) throw new IllegalArgumentException("setup, arg delegate can't be null");
        if (context == null) throw new IllegalArgumentException("setup, arg context can't be null");
        if (client != null) return;
        // The setup time, safe-mode flag, context and processName are recorded before the process
        // checks. An early return below therefore leaves them set while client stays null, and a
        // later call runs again.
        setupTime = SystemClock.elapsedRealtime();
        enabled = delegate.isSafeMode();
        ContextHolder.setContext(context);
        processName = delegate.getSdkVersion();
        Logger.i(TAG, "Almighty run in process %s", processName);
        currentProcess = DeviceSupport.getCurrentProcessName(context);
        if (TextUtils.isEmpty(currentProcess)) {
            Logger.w(TAG, "setup, can't get cur process.");
            return;
        }
        mainProcess = DeviceSupport.getPackageName(context);
        if (TextUtils.isEmpty(mainProcess)) {
            Logger.w(TAG, "setup failed, can't get main process.");
            return;
        }

        // The delegate is stored only after both process names resolve, and start() treats a null
        // delegate as not set up.
        AlmightyClientManager.delegate = delegate;
        client = new AlmightyClientImpl(context, delegate);
        final ConsoleState consoleInfo = delegate.getConsoleState();
        final ConsoleOutput consoleOutput = delegate.getConsoleOutput();
        // The console starts only when both the console state and the output are supplied.
        if (consoleInfo == null || consoleOutput == null) {
            Logger.i(TAG, "setup, debuggerInfo or toast is null");
        } else {
            AlmightyClientManager.consoleInfo = consoleInfo;
            AlmightyConsole.getInstance().init(client, context, consoleInfo, consoleOutput);
        }
        client.setup();
        // The cast holds because client was built as an AlmightyClientImpl just above. This must
        // follow client.setup(), which is where the container scope gets resolved.
        updateContainerProcess((AlmightyClientImpl) client);
    }

    /**
     * 返回 setup 调用的时间
     */
    public static long getSetupTime() {
        return setupTime;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * 调用 {@link AlmightyClient} 的 {@link AlmightyClient#start} 方法<br/>
     * {@link AlmightyEnvironment#isDebuggable} 为 false 将不会启动 Almighty
     */
    public static synchronized boolean start() {
        // Gates in order: a stored delegate, delegate.isDebuggable() true, and an existing client.
        // Any failure returns false without touching the client.
        if (delegate == null) {
            Logger.w(TAG, "start, almightyInitDelegate is null");
            return false;
        }
        if (!delegate.isDebuggable()) {
            Logger.w(TAG, "start, canStartAlmighty is false");
            return false;
        }
        AlmightyClient client = getAlmightyClient();
        if (client == null) {
            Logger.w(TAG, "start, getAlmightyClient is null");
            return false;
        }

        forbidFrameworkProcess = delegate.isFrameworkReady();
        // The invoker is created only when the framework process is not forbidden, none exists yet
        // and processName is non-empty. Otherwise the else branch logs, which also happens on a
        // repeat call when the invoker already exists.
        if (!forbidFrameworkProcess && ipcInvoker == null && !TextUtils.isEmpty(processName)) {
            ipcInvoker = new i_2(processName);
        } else {
            Logger.w(TAG, "start, forbidFrameworkProcess: %b", forbidFrameworkProcess);
        }

        // The event listener is registered only on a supported device and when the framework
        // process is not forbidden.
        if (DeviceSupport.isDeviceSupported(client.getContext())) {
            if (!forbidFrameworkProcess) {
                registerEventListener(processName);
            }
        }

        // Comparison is exact and case-sensitive: "true" sets the flag, while "TRUE" or the
        // default "false" clears it.
        foregroundAbEnabled = TextUtils.equals(
                client.getConfigSystem().getAbTestString("ab_almighty_on_app_enter_foreground_or_background_7420",
                        "false"), "true");

        // The result is the client's own start() result, which is true when it was already
        // started.
        return client.start();
    }

    /**
     * 是否启动成功
     *
     * @return true or false
     */
    public static synchronized boolean isStarted() {
        AlmightyClient client = getAlmightyClient();
        if (client == null) {
            Logger.w(TAG, "start, getAlmightyClient is null");
            return false;
        }
        return client.isStarted();
    }

    /**
     * 获取进程名
     *
     * @return 进程名
     */
    public static String getProcessName() {
        return processName;
    }

    public static boolean isFlagSet() {
        return flagSet;
    }

    /**
     * Maps the container scope to a process name. MAIN gives the package name, ALL gives the
     * current process, and FRAMEWORK, any other value or a null scope give processName. Example: a
     * MAIN scope with package "com.app" sets containerProcess to "com.app".
     */
    private static void updateContainerProcess(AlmightyClientImpl clientImpl) {
        AiMode.AiScope containerProcess = clientImpl.getContainerProcessType();
        if (containerProcess == null) {
            AlmightyClientManager.containerProcess = processName;
        } else {
            switch (containerProcess) {
                case MAIN:
                    AlmightyClientManager.containerProcess = mainProcess;
                    break;
                case ALL:
                    AlmightyClientManager.containerProcess = currentProcess;
                    break;
                case FRAMEWORK:
                default:
                    AlmightyClientManager.containerProcess = processName;
                    break;
            }
        }
        Logger.i(TAG, "containerProcessName:%s", AlmightyClientManager.containerProcess);
    }

}
