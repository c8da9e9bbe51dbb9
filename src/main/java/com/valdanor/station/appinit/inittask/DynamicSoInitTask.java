/*
 * Controls which dynamically delivered native libraries may load, and loads the wanted ones off
 * the calling thread. onAppCreate queues a startup task that first fills PddSoLoader's black list
 * from config and three AB switches, then initializes LoadSoInitTask and Almighty. It then asks
 * DynamicSOTask for pnn plus the OCR library for this build type. Each library reported ready is
 * loaded, with pnn loaded ahead of either OCR library when needed, and each successful load is
 * marked in OcrSoLoader.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import com.valdanor.almighty.ai.AlmightyJniInjector;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.dynamic_so.LoadSoInitTask;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.startup.TaskInitHelper;
import com.valdanor.station.biztools.ocr.OcrSoLoader;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.Arrays;
import java.util.Iterator;

public class DynamicSoInitTask implements AppCreateCallback {

    /**
     * Each entry of the JSON string list in component.dynamic_so_balck_list is added to the black
     * list. After that, each AB switch that is off adds its library. This method only adds names.
     */
    public static void initDynamicSoBlackList() {
        String dynamicSoBlackListConfig = Configuration.getInstance().getConfiguration("component.dynamic_so_balck_list", "");
        PLog.i("DynamicSoInitTask", "initDynamicSoBlackList :%s", dynamicSoBlackListConfig);
        Iterator iterator = com.valdanor.pinduoduo.aop_defensor.SafeCalls.iterator(JSONFormatUtils.fromJson2List(dynamicSoBlackListConfig,
                String.class));
        while (iterator.hasNext()) {
            String soName = (String) iterator.next();
            PLog.i("DynamicSoInitTask", "initDynamicSoBlackList->blacked:%s", soName);
            PddSoLoader.addDynamicSoBlackList(soName);
        }

        // All three switches default to true, so without AB data none of pnn, phone_ocr or
        // station_pda_ocr is blacked here.
        boolean loadDynamicPnnAb = AbTest.isTrue("app_station_load_dynamic_pnn_22200", true);
        boolean loadDynamicPhoneOcrAb = AbTest.isTrue("app_station_load_dynamic_phoneOcr_22200", true);
        boolean loadDynamicPdaOcrAb = AbTest.isTrue("app_station_load_dynamic_pdaOcr_22200", true);
        PLog.i("DynamicSoInitTask", "loadDynamicPnnAb=%s,loadDynamicPhoneOcrAb=%s,loadDynamicPdaOcrAb=%s", loadDynamicPnnAb, loadDynamicPhoneOcrAb, loadDynamicPdaOcrAb);
        if (!loadDynamicPnnAb)
            PddSoLoader.addDynamicSoBlackList("pnn");
        if (!loadDynamicPhoneOcrAb)
            PddSoLoader.addDynamicSoBlackList("phone_ocr");
        if (!loadDynamicPdaOcrAb)
            PddSoLoader.addDynamicSoBlackList("station_pda_ocr");
    }

    @Override
    public void onAppCreate(Application application) {
        // The work runs on a ThreadBiz.Startup pool thread. The black list is filled before
        // LoadSoInitTask and the fetch start, so blocked names are in place before any loading.
        ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "DynamicSoInitTask", new Runnable() {
            @Override
            public void run() {
                initDynamicSoBlackList();
                new LoadSoInitTask().init(PddActivityThread.getApplication());
                TaskInitHelper.initAlmighty();
                // The PDA build requests pnn and station_pda_ocr; other builds request pnn and
                // phone_ocr.
                DynamicSOTask.checkAndFetchSo(AppInfo.isPda()
                        ? Arrays.asList("pnn", "station_pda_ocr")
                        : Arrays.asList("pnn", "phone_ocr")
                        , new DynamicSOTask.SoReadyListener() {
                            @Override
                            public void onReady(String name) {
                                PLog.i("DynamicSoInitTask", "onReady:" + name);
                                try {
                                    // Either OCR library needs pnn first. When getLoadCost(pnn)
                                    // returns -1, pnn is loaded before it. For example,
                                    // onReady(phone_ocr) in that state loads pnn, then phone_ocr.
                                    if (name.equals("phone_ocr") || name.equals("station_pda_ocr")) {
                                        if (PddSoLoader.getLoadCost("pnn") == -1)
                                            PddSoLoader.loadLibrary(PddActivityThread.getApplication(), "pnn");
                                    }
                                    PddSoLoader.loadLibrary(PddActivityThread.getApplication(), name);
                                } catch (Throwable e) {
                                    PLog.e("DynamicSoInitTask", "onReady error: " + com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(e));
                                    return;
                                }
                                // Runs only if loading above succeeded, as does markLoaded, so a
                                // failed load is not marked loaded.
                                if (name.contains("pnn"))
                                    AlmightyJniInjector.inject();
                                OcrSoLoader.markLoaded(name);
                            }

                            @Override
                            public void onFail(String name, String msg) {
                                // Failures are only logged; nothing here retries the fetch.
                                PLog.i("DynamicSoInitTask", "onFailed:name=%s,msg=%s", name, msg);
                            }
                        });
            }
        });
    }
}
