/*
 * Loads the native OCR libraries once, judging "already loaded" only by names recorded through
 * markLoaded. PDA builds need pnn and station_pda_ocr, other builds pnn and phone_ocr. preLoadSo
 * sets up the bootstrap, loads the device-specific library and then pnn, and injects the JNI
 * bindings, logging failures instead of throwing.
 */
package com.valdanor.station.biztools.ocr;

import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import com.valdanor.almighty.ai.AlmightyJniInjector;
import com.valdanor.almighty.bootstrap.AlmightyBootstrap;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.almighty.AlmightyCmtvReporter;
import com.valdanor.station.almighty.AlmightyConfigSystemImpl;
import com.valdanor.station.almighty.AlmightyFileSystemImpl;
import com.valdanor.station.almighty.AlmightyMMKVStorage;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OcrSoLoader {
    /**
     * The copy-on-write list lets markLoaded and the contains checks run on different threads
     * without extra locking; duplicate names are simply added again.
     */
    private static volatile List<String> loadedLibs = new CopyOnWriteArrayList<>();

    public static void markLoaded(String libName) {
        loadedLibs.add(libName);
    }

    public static void preLoadSo() {
        try {
            if (!isOcrLibsLoaded()) {
                loadSoAndInit();
            }
        } catch (Throwable th) {
            // Any throwable, including a failed library load, is only logged, and createOcr goes
            // on to look up components and build the engine.
            PLog.e("OcrSoTools", "preLoadSo error: " + NullSafeOps.safeThrowableMessage(th));
        }
    }

    /**
     * Reads only names added through markLoaded, and loadSoAndInit adds none itself, so the result
     * depends on who calls markLoaded.
     */
    private static boolean isOcrLibsLoaded() {
        if (AppInfo.isPda()) {
            return loadedLibs.contains("pnn") && loadedLibs.contains("station_pda_ocr");
        } else {
            return loadedLibs.contains("pnn") && loadedLibs.contains("phone_ocr");
        }
    }

    private static void loadSoAndInit() {
        // The bootstrap is given its storage, reporter, config and file-system implementations
        // before any library loads, and JNI injection runs only after both libraries are loaded.
        AlmightyBootstrap.getInstance().setup(PddActivityThread.getApplication(), new AlmightyMMKVStorage(),
                new AlmightyCmtvReporter(),
                new AlmightyConfigSystemImpl(PddActivityThread.getApplication()),
                new AlmightyFileSystemImpl(PddActivityThread.getApplication()));
        AlmightyBootstrap.getInstance().isReady();
        PddSoLoader.loadLibrary(PddActivityThread.getApplication(), AppInfo.isPda() ? "station_pda_ocr" : "phone_ocr");
        PddSoLoader.loadLibrary(PddActivityThread.getApplication(), "pnn");
        AlmightyJniInjector.inject();
        PLog.i("OcrSoTools", "loadSoAndAIInit");
    }
}
