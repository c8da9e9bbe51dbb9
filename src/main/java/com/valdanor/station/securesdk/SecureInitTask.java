/*
 * Connects the secure SDK to the app's storage, logging, experiments, configuration and session,
 * then schedules metadata requests. init registers a key-value callback backed by a named KV
 * store, a log callback that forwards to Logger, and a Provider that answers the SDK's queries.
 * The Provider's getIntValue also loads or fetches native libraries on request. After that, init
 * applies two experiment-gated switches and requests meta info, immediately on the Tool pool when
 * there is no pid or after 2000 ms when there is one. It finally calls scheduleMetaInfoRequest.
 */
package com.valdanor.station.securesdk;

import android.app.Application;
import android.app.PddActivityThread;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.oaid2.Identifier;
import com.valdanor.pinduoduo.secure.AppContext;
import com.valdanor.pinduoduo.secure.ProviderHolder;
import com.valdanor.pinduoduo.secure.RingtoneWhitelist;
import com.valdanor.pinduoduo.secure.SecureNative;
import com.valdanor.pinduoduo.secure.common.InfoLogger;
import com.valdanor.pinduoduo.secure.common.KeyValueCache;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.dynamicso.DySoLoadUtil;
import com.valdanor.station.secure2.SecureHttpCallUtil;
import com.valdanor.station.util.StartupUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ClientSwitches;

/**
 * init secure sdk
 */
public class SecureInitTask {
    /**
     * initDelayed and initAsync make the same call and differ only in how init schedules them.
     */
    private static void initDelayed(Application context) {
        SecureHttpCallUtil.requestMetaInfo(context, 1);
    }

    private static void initAsync(Application context) {
        SecureHttpCallUtil.requestMetaInfo(context, 1);
    }

    public void init(Application context) {
        PLog.i("Secure.SecureInitTask", "secure init");
        Identifier.getInstance().init(context);
        AppContext.initContext(context, context.getPackageName());
        // Each read and write looks the store up by name, and put and remove finish with apply().
        ProviderHolder.setDataCallback(new KeyValueCache.DataCallback() {

            @Override
            public String get(String key, String defVal) {
 		//KV存储
                return KvStoreFactory.getStore("stationSecureMmkv").getString(key, defVal);
            }

            @Override
            public void put(String key, String val) {
                KvStoreFactory.getStore("stationSecureMmkv").putString(key, val).apply();
            }

            @Override
            public void remove(String key) {
                KvStoreFactory.getStore("stationSecureMmkv").remove(key).apply();
            }
        });
        // info and warn take no args, so their messages reach Logger unformatted; the other levels
        // pass args through.
        ProviderHolder.setLogCallback(new InfoLogger.LogCallback() {
            //日志打印
            @Override
            public void verbose(String tag, String msg, Object... args) {
                Logger.v(tag, msg, args);
            }

            @Override
            public void debug(String tag, String msg, Object... args) {
                Logger.d(tag, msg, args);
            }

            @Override
            public void info(String tag, String msg) {
                Logger.i(tag, msg);
            }

            @Override
            public void infoWithArgs(String tag, String msg, Object... args) {
                Logger.i(tag, msg, args);
            }

            @Override
            public void warn(String tag, String msg) {
                Logger.w(tag, msg);
            }

            @Override
            public void error(String tag, String msg, Object... args) {
                Logger.e(tag, msg, args);
            }
        });
        ProviderHolder.setProvider(new ProviderHolder.Provider() {
            // Risk, per-experiment enabling and debug mode are hard-wired off here.
            @Override
            public boolean isRiskEnabled() {
                return false;
            }

            @Override
            public boolean isEnabledFor(String ab, String firstAid) {
                return false;
            }

            @Override
            public boolean isDebugMode() {
                return false;
            }

            @Override
            public boolean isAppInForeground() {
                return Foundation.getInstance().getAppTools().isForeground();
            }

            //实验变量
            @Override
            public boolean getFlag(String key, boolean defVal) {
                // Each flag lookup is logged with its key, default and result.
                boolean ab = AbTest.isTrue(key, defVal);
                PLog.i("Secure.SecureInitTask", "setServiceimpl key: %s, defVal: %s, ab: %s", key, defVal, ab);
                return ab;
            }

            @Override
            public int getIntValue(final String soName) {
                // Result codes: 2 outside the main process, 1 when the experiment is off or the
                // library is still being fetched, 0 after a successful load, and 99 when loading a
                // ready library throws. For example, in the main process with the experiment on
                // and the library not ready, a fetch starts and 1 is returned.
                if (!StartupUtils.isMainProcess(PddActivityThread.getApplication())) {
                    //非主进程
                    return 2;
                }

                if (!AbTest.isTrue("ab_secure_switch_dycommon_15000", true)) {
                    //ab 实验未开启
                    return 1;
                }

                if (PddSoLoader.isSoReady(PddActivityThread.getApplication(), soName)) {
                    //so已就绪，直接loadLibrary
                    try {
                        PLog.i("Secure.SecureInitTask", "checkAndLoadSo %s is ready", soName);
                        PddSoLoader.loadLibrary(PddActivityThread.getApplication(), soName);
                        return 0;
                    } catch (Throwable throwable) {
                        InfoLogger.logError("Secure.SecureInitTask", "checkAndLoadSo %s" + throwable, soName);
                        return 99;
                    }
                } else {
                    //否则先获取该so，就绪后再loadLibrary
                    List<String> soList = new ArrayList<>();
                    soList.add(soName);
                    // The fetch goes through DySoLoadUtil so it is logged and reported. On ready,
                    // the captured soName is loaded rather than the name passed to onReady.
                    DySoLoadUtil.checkAndFetchSo(soList, new DynamicSOTask.SoReadyListener() {
                        @Override
                        public void onReady(String name) {
                            try {
                                PddSoLoader.loadLibrary(PddActivityThread.getApplication(), soName);
                            } catch (Throwable throwable) {
                                InfoLogger.logError("Secure.SecureInitTask", "checkAndLoadSo %s" + throwable, soName);
                            }
                        }

                        // Failures are dropped here; any reporting comes from the DySoLoadUtil
                        // wrapper.
                        @Override
                        public void onFail(String name, String msg) {

                        }
                    });
                    // 1 is returned without waiting for the fetch or the later load.
                    return 1;
                }
            }

            //配置项
            @Override
            public String getStringValue(String key, String defVal) {
                // Keys missing from Configuration fall back to the SDK's own default.
                return Configuration.getInstance().getConfiguration(key, defVal);
            }

            //用户信息
            @Override
            public String getToken() {
                // The session pid serves as the SDK token and is logged on every call.
                String brPid = AppSession.getInstance().getPid();
                PLog.i("Secure.SecureInitTask", "get pid: " + brPid);
                return brPid;
            }
        });
        // Both switches are on when the experiment has no value, since true is the default.
        if (AbTest.isTrue("ab_station_okhttp_fix_22000", true)) {
            ClientSwitches.setOkHttpFixEnabled(true);
        }
        if (AbTest.isTrue("ab_station_secure_23600", true)) {
            RingtoneWhitelist.registerRingtoneWhitelist();
        }
        String brPid = AppSession.getInstance().getPid();
        // With no pid yet, meta info is requested as soon as the Tool pool runs the task; with a
        // pid, it waits 2000 ms. Both paths call requestMetaInfo(context, 1).
        if (TextUtils.isEmpty(brPid)) {
            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "SecureInitTask#init", () -> initAsync(context));
        } else {
            PLog.i("Secure.SecureInitTask", "isLibraryLoaded: " + SecureNative.isLibraryLoaded());
            ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "SecureInitTask#init", () -> initDelayed(context), 2000L);
        }
        // This is scheduled in addition to the one-off request above, on either path.
        SecureHttpCallUtil.scheduleMetaInfoRequest();
    }
}
