/*
 * Static helpers around the tronnap native library. They cover network probes that return 1 or 0
 * (a VPN-interface check and connectivity), a lookup of a shaw handle by id, and loading the
 * library. Loading uses double-checked locking on a volatile flag, so only one thread attempts it
 * at a time and no thread attempts it again after a success. loadTronNapOnce can also fetch the
 * library through DynamicSoUtil and load it once it is ready. Its return value therefore reflects
 * only the flag at the moment it returns.
 */
package com.media.tronplayer;

import android.os.SystemClock;
import android.util.Log;

import com.media.tronplayer.shaw.ShawManager;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NetworkUtilsShell;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.util.SoLoaderUtil;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 与napsdk 对应的方法
 */


public class TronNapApi {

    private static final String TAG = "TronNap";

    private static volatile boolean sIsTronNapLoaded = false;

    /**
     * Returns 1 as soon as any interface that is up has a name starting with tun, ppp or pptp. Any
     * exception, including a null interface list making Collections.list throw, is logged and
     * yields 0.
     */
    public static int usingVPN() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("pptp"))) {
                    return 1;
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "usingVPN failed:" + Log.getStackTraceString(e));
        }
        return 0;
    }

    //检查udp 是否可用
    public static int isUdpAvailable() {
        // Reports only whether the device is connected; it sends no UDP traffic.
        return NetworkUtilsShell.getInstance().isConnected() ? 1 : 0;
    }

    /**
     * 获取播放器内部的rtcShawHandle
     */
    public static long getShawHandle(int handleId) {
        return ShawManager.getInstance().getRtcShawHandle(handleId);
    }

    /**
     * The fast path reads the volatile flag without locking. The second check inside the lock
     * stops two racing threads from both loading.
     */
    private static void doLoadTronNap() {
        if (sIsTronNapLoaded)
            return;

        synchronized (TronNapApi.class) {
            if (!sIsTronNapLoaded) {
                // A failed load leaves the flag false, so a later call tries again.
                sIsTronNapLoaded = loadLibSafely("tronnap");
            }
        }
    }

    /**
     * 加载动态库,如果没加载成功,就去下载so
     *
     * @return 是否已加载成功
     */
    public static boolean loadTronNapOnce() {
        doLoadTronNap();

        //动态库没加载成功或开关打开时,检查并下载动态库,就绪后再加载
        if (!sIsTronNapLoaded || InnerPlayerGreyUtil.isABWithMemCache("ab_player_initiative_fetch_new_tronnap_so_9400", false)) {
            DynamicSoUtil.checkAndFetchSo(Collections.singletonList("tronnap"), new DynamicSoUtil.OnReadyListener() {
                public void onFailed(String libname, String failMsg) {
                    Logger.i(TAG, "checkAndFetchSo onFailed " + libname + " err:" + failMsg);
                }

                @Override
                public void onReady(String libname) {
                    Logger.i(TAG, "checkAndFetchSo onReady " + libname);
                    // This retries the load after the library is ready. If the library is already
                    // loaded, it returns at once.
                    doLoadTronNap();
                }
            });
        }

        // If onReady runs after this point, its load is seen only through later isTronNapLoaded
        // calls.
        return sIsTronNapLoaded;
    }


    public static void loadTronNapOnceAsync() {
        // Runs the load off the caller's thread and logs how long it took. elapsedRealtime is used
        // so that wall-clock changes do not skew the cost.
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "TronNapApi#loadTronNapOnceAsync", () -> {
            long start = SystemClock.elapsedRealtime();
            TronNapApi.loadTronNapOnce();
            long end = SystemClock.elapsedRealtime();
            LogShell.getInstance().warn(TAG, "load tronnap cost " + (end - start) + " ms");
        });
    }

    public static boolean isTronNapLoaded() {
        if (sIsTronNapLoaded)
            return true;

        // This takes the lock only while the flag is false, so it waits for any load in progress
        // before reading the flag.
        synchronized (TronNapApi.class) {
            return sIsTronNapLoaded;
        }
    }

    // 加载so,失败时返回false
    private static boolean loadLibSafely(String libName) {
        // Catching Throwable also covers Errors, such as UnsatisfiedLinkError, that a native load
        // can raise; any failure is logged and turned into false.
        try {
            SoLoaderUtil.loadSo(libName);
            Logger.i(TAG, libName + " load succ");

            return true;
        } catch (Throwable throwable) {
            Logger.i(TAG, libName + " load failed:" + Log.getStackTraceString(throwable));
        }

        return false;
    }
}
