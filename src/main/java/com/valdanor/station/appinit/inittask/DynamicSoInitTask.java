package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import com.valdanor.almighty.ai.AlmightyJniInjector;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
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
     * Blacklists libraries named in the remote config list, then blacklists each built-in library
     * whose AB switch is off.
     */
    public static void initDynamicSoBlackList() {
        // An empty config string is parsed as the list; nothing from config is blacklisted unless
        // the parse yields entries.
        String dynamicSoBlackListConfig = Configuration.getInstance().getConfiguration("component.dynamic_so_balck_list", "");
        PLog.i("DynamicSoInitTask", "initDynamicSoBlackList :%s", dynamicSoBlackListConfig);
        Iterator iterator = com.valdanor.pinduoduo.aop_defensor.SafeCalls.iterator(JSONFormatUtils.fromJson2List(dynamicSoBlackListConfig,
                String.class));
        while (iterator.hasNext()) {
            String str = (String) iterator.next();
            PLog.i("DynamicSoInitTask", "initDynamicSoBlackList->blacked:%s", str);
            com.valdanor.pinduoduo.so_loader.a_2.r(str);
        }

        boolean loadDynamicPnnAb = AbTest.isTrue("app_station_load_dynamic_pnn_22200", true);
        boolean loadDynamicPhoneOcrAb = AbTest.isTrue("app_station_load_dynamic_phoneOcr_22200", true);
        boolean loadDynamicPdaOcrAb = AbTest.isTrue("app_station_load_dynamic_pdaOcr_22200", true);
        PLog.i("DynamicSoInitTask", "loadDynamicPnnAb=%s,loadDynamicPhoneOcrAb=%s,loadDynamicPdaOcrAb=%s", loadDynamicPnnAb, loadDynamicPhoneOcrAb, loadDynamicPdaOcrAb);
        // Each AB key defaults to true, so these libraries are blacklisted only when an experiment
        // turns them off.
        if (!loadDynamicPnnAb)
            com.valdanor.pinduoduo.so_loader.a_2.r("pnn");
        if (!loadDynamicPhoneOcrAb)
            com.valdanor.pinduoduo.so_loader.a_2.r("phone_ocr");
        if (!loadDynamicPdaOcrAb)
            com.valdanor.pinduoduo.so_loader.a_2.r("station_pda_ocr");
    }

    @Override
    public void onAppCreate(Application application) {
        // Runs on a startup worker thread, so the blacklist and loading below finish after
        // onAppCreate returns.
        ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "DynamicSoInitTask", new Runnable() {
            @Override
            public void run() {
                // The blacklist is applied before the dynamic so setup and before the requests
                // below, so blacklisted names are already excluded.
                initDynamicSoBlackList();
                new com.valdanor.pinduoduo.dynamic_so.g().a(PddActivityThread.getApplication());
                TaskInitHelper.initAlmighty();
                // PDA devices request the PDA OCR library, other devices the phone OCR library;
                // both also request "pnn".
                com.valdanor.pinduoduo.dynamic_so.a_2.g(AppInfo.isPda()
                        ? Arrays.asList("pnn", "station_pda_ocr")
                        : Arrays.asList("pnn", "phone_ocr")
                        , new com.valdanor.pinduoduo.dynamic_so.a_2.a_3() {
                            @Override
                            public void a(String name) {
                                PLog.i("DynamicSoInitTask", "onReady:" + name);
                                try {
                                    // The OCR libraries need "pnn"; it is loaded first when the
                                    // loader reports it as not loaded (-1).
                                    if (name.equals("phone_ocr") || name.equals("station_pda_ocr")) {
                                        if (com.valdanor.pinduoduo.so_loader.a_2.d("pnn") == -1)
                                            com.valdanor.pinduoduo.so_loader.a_2.l(PddActivityThread.getApplication(), "pnn");
                                    }
                                    com.valdanor.pinduoduo.so_loader.a_2.l(PddActivityThread.getApplication(), name);
                                } catch (Throwable e) {
                                    PLog.e("DynamicSoInitTask", "onReady error: " + com.valdanor.pinduoduo.aop_defensor.SafeCalls.getStackTraceString(e));
                                }
                                // Runs even if loading above threw, as does markLoaded, so a
                                // failed load is still marked loaded.
                                if (name.contains("pnn"))
                                    AlmightyJniInjector.a();
                                OcrSoLoader.markLoaded(name);
                            }

                            @Override
                            public void b(String name, String msg) {
                                // Failures are only logged; no retry is made here.
                                PLog.i("DynamicSoInitTask", "onFailed:name=%s,msg=%s", name, msg);
                            }
                        });
            }
        });
    }
}
