/*
 * Sets up dynamic-so support: init() calls SoBuildInfoMap.init() and registers a load observer
 * that forwards each load-start event to SoMonitor, while the two lookups read per-library build
 * info from SoBuildInfoMap by library name.
 */
package com.valdanor.pinduoduo.dynamic_so;

import com.melvetor.android.common.build.SoBuildInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;

public class DynamicSoInit {

    public static void init() {
        Logger.i("Pdd.DynamicSoInit", "init");
        SoBuildInfoMap.init();

        PddSoLoader.addSoLoadObserver(new PddSoLoader.SoLoadObserver() {
            @Override
            public void onLoadResult(String soName, boolean success) {
                // do nothing
            }

            @Override
            public void onLoadStart(ReportEvent event) {
                // Any exception from reporting is logged and swallowed, so monitoring cannot break
                // the load that triggered it.
                try {
                    SoMonitor.onReport(event);
                } catch (Exception e) {
                    Logger.e("Pdd.DynamicSoInit", "onSoReport err soName:" + event.getEventName(), e);
                }
            }
        });
    }

    public static String getSoUniqueName(String soName) {
        SoBuildInfo so = (SoBuildInfo) NullSafeOps.safeMapGet(SoBuildInfoMap.getSoInfoByName(), soName);
        // An unknown name gives null here and build type 0 below.
        return so != null ? so.uniqueName : null;
    }

    public static int getSoBuildType(String soName) {
        SoBuildInfo so = (SoBuildInfo) NullSafeOps.safeMapGet(SoBuildInfoMap.getSoInfoByName(), soName);
        return so != null ? so.soBuildType : 0;
    }
}
