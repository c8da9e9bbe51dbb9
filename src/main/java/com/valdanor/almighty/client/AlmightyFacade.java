package com.valdanor.almighty.client;

import android.content.Context;

import com.valdanor.almighty.client.core.AlmightyClientManager;
import com.valdanor.almighty.client.environment.AlmightyEnvironment;
import com.valdanor.almighty.core.AlmightyClient;

/**
 * iAlmighty-SDK 单实例门面入口
 */
public class AlmightyFacade {

    /**
     * 返回 {@link AlmightyClient} 实例
     *
     * @return 若返回 null，表示 SDK 未初始化，无法返回实例
     */
    public static AlmightyClient getAlmightyClient() {
        // Returns null until setup has created the client, and stays null if setup returned early
        // because the current or main process name could not be found.
        return AlmightyClientManager.getAlmightyClient();
    }

    /**
     * 返回应用的 {@link Context} 对象
     */
    public static Context getContext() {
        return AlmightyClientManager.getContext();
    }

    /**
     * 调用 {@link AlmightyClient} 的 {@link AlmightyClient#setup} 方法，
     * 已 setup 时不会执行任何操作
     *
     * @param context  {@link Context} 对象
     * @param delegate {@link AlmightyEnvironment} 对象，包含初始化相关数据
     */
    public static synchronized void setup(Context context, AlmightyEnvironment delegate) {
        // Synchronized so that two callers cannot both see no client and each build one; only the
        // first successful call has any effect.
        AlmightyClientManager.setup(context, delegate);
    }

    /**
     * 返回 setup 调用的时间
     */
    public static long getSetupTime() {
        return AlmightyClientManager.getSetupTime();
    }

    /**
     * 是否是安全模式
     *
     * @return true or false
     */
    public static boolean isEnabled() {
        // Reports the flag read from the environment's isSafeMode at setup; it stays false if
        // setup was never called.
        return AlmightyClientManager.isEnabled();
    }

    /**
     * {@link AlmightyEnvironment#isDebuggable} 为 false 不会执行任何操作
     */
    public static synchronized boolean start() {
        // Returns false when the environment says the SDK should not run, when setup produced no
        // client, or when the client's own start refuses.
        return AlmightyClientManager.start();
    }

    /**
     * 是否启动成功
     *
     * @return true or false
     */
    public static synchronized boolean isStarted() {
        return AlmightyClientManager.isStarted();
    }

    /**
     * 获取进程名
     *
     * @return 进程名
     */
    public static String getProcessName() {
        return AlmightyClientManager.getProcessName();
    }

    public static boolean isFlagSet() {
        return AlmightyClientManager.isFlagSet();
    }
}
