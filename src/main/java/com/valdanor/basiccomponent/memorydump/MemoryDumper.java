/*
 * Entry point for heap dumps and hprof cropping. Each public call first loads the native libraries
 * once and caches the outcome. dump then picks a HprofDumper by type and delegates to it, while
 * cropHprof calls straight into native code. Both public methods and the loader are synchronized
 * on the class, so only one dump, crop or load runs at a time. The fork dumpers read maxOsVersion
 * as their upper SDK bound.
 */
package com.valdanor.basiccomponent.memorydump;

import android.os.Build;
import android.os.Process;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.xdl.XdlLoader;
import com.valdanor.station.util.SoLoaderUtil;

public class MemoryDumper {
    /**
     * dump 行为类型
     */
    public enum DumperType {
        DUMPER_TYPE_STANDARD,
        DUMPER_TYPE_FORK_WAIT,
        DUMPER_TYPE_FORK_NOT_WAIT,
    }

    public enum InitState {
        NOT_INIT,
        INIT_FAIL,
        INIT_SUCCESS,
    }

    /**
     * Upper SDK bound checked by the fork dumpers; StandardDumper ignores it.
     */
    private static int maxOsVersion = 33;
    private static InitState initState = InitState.NOT_INIT;

    public static void setMaxOsVersion(int osVersion) {
        maxOsVersion = osVersion;
        Logger.i("MD", "set max support OS version:" + osVersion);
    }

    static int getMaxOsVersion() {
        return maxOsVersion;
    }

    /**
     * 执行 dump 任务
     *
     * @param dumperType dump 类型
     * @param fileName   文件完全路径
     * @return dump 是否成功
     */
    public static synchronized boolean dump(DumperType dumperType, String fileName) {
        Logger.i("MD", "dump start type:%s, path:%s", dumperType, fileName);

        if (!loadLibrary()) {
            return false;
        }

        HprofDumper dumper = createDumper(dumperType);

        if (dumper == null) {
            return false;
        }
        // The class lock is held for the whole dump, including any native resume call in the fork
        // dumpers.
        boolean ret = dumper.dump(fileName);
        Logger.i("MD", "dump end type:%s, isSupport:%s, path:%s, ret:%s",
                dumperType, (dumper != null), fileName, ret);

        return ret;
    }

    /**
     * 裁剪 hprof 文件
     */
    public static synchronized void cropHprof(String filePathIn, String filePathOut) {
        Logger.i("MD", "cropHprof sourcePath:%s, targetPath:%s", filePathIn, filePathOut);
        if (!loadLibrary()) {
            return;
        }
        Java2C.nCropHprof(filePathIn, filePathOut, true);
    }

    private static synchronized boolean loadLibrary() {
        // Once a load has been tried, the cached result is returned and a failure is never
        // retried. The SDK and 64-bit checks below return without setting the state, so they
        // repeat on each call.
        if (initState != InitState.NOT_INIT) {
            return initState == InitState.INIT_SUCCESS;
        }
        // 6.0 以下不支持
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // 32 位无法支持
        if (!Process.is64Bit()) {
            return false;
        }

        if (!XdlLoader.loadXdl()) {
            Logger.w("MD", "xdl init not success. return.");
            initState = InitState.INIT_FAIL;
            return false;
        }

        try {
            SoLoaderUtil.loadSo("mdumper");
            initState = InitState.INIT_SUCCESS;
        } catch (Throwable e) {
            Logger.e("MD", "load library fail. return.", e);
            initState = InitState.INIT_FAIL;
            return false;
        }
        return true;
    }

    /**
     * A null type throws NullPointerException from the switch rather than reaching the default.
     */
    private static HprofDumper createDumper(DumperType type) {
        switch (type) {
            case DUMPER_TYPE_STANDARD:
                return new StandardDumper();
            case DUMPER_TYPE_FORK_WAIT:
                return new ForkWaitDumper();
            case DUMPER_TYPE_FORK_NOT_WAIT:
                return new ForkNotWaitDumper();
            default:
                return null;

        }
    }
}
