/*
 * Loads native libraries through SoLoaderUtil and turns stats of two known types into custom
 * reports sent through the tracker. reportEvent does nothing.
 */
package com.valdanor.station.appinit.core;

import android.content.Context;

import com.valdanor.basiccomponent.nova_adaptor.NovaReporter;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.SoLoaderUtil;

import java.util.HashMap;

public class NovaAdaptorDelegate implements NovaReporter {
    @Override
    public boolean loadLibrary(Context context, String soName) {
        try {
            SoLoaderUtil.loadSo(soName);
        } catch (Throwable t) {
            Logger.e("NovaAdaptorDelegateImpl", "load lib exception:%s", NullSafeOps.safeThrowableMessage(t));
            return false;
        }
        return true;
    }

    @Override
    public void reportStats(int type, HashMap<String, String> strTags, HashMap<String, String> strFields,
                            HashMap<String, Long> longFields) {
        // Type 0 maps to report ID 92026 and type 1 to 92027. Any other type keeps -1 and is
        // dropped by the check below.
        long reportId = -1L;
        if (type == 0) {
            reportId = 92026;
        } else if (1 == type) {
            reportId = 92027;
        }

        if (reportId > 0) {
            // Tags, string fields and long fields are passed through as given. The float fields
            // are always an empty map.
            CustomReport report = new CustomReport.CustomReportBuilder()
                    .setReportId(reportId)
                    .setTags(strTags)
                    .setExtras(strFields)
                    .setLongFields(longFields)
                    .setFloatFields(new HashMap<String, Float>())
                    .build();
            ITracker.PMMReport().send(report);
        }
    }

    @Override
    public void reportEvent(int type, String subType, HashMap<String, String> strTags, HashMap<String, String> strFields,
                            HashMap<String, Long> longFields) {
    }
}
