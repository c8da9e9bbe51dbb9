/*
 * Implements the Meco core's reporter interface; PMM reports are rebuilt as a CustomReport and
 * sent through the app's PMM tracker.
 */
package com.valdanor.station.web.init;

import com.android.meco.core.track.MecoReporter;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;

import java.util.Map;

/**
 * MecoCore调用本地接口的模板类
 *
 */
public class MecoTrackerAdapter implements MecoReporter {


    @Override
    public void report(int rid, int errorCode) {

    }

    @Override
    public void reportDaily(int rid, int errorCode) {

    }

    @Override
    public void reportKV(int rid, Map<String, String> strTags, Map<String, String> strValues, Map<String, Long> longValues) {
    }

    @Override
    public void reportPMM(int rid, Map<String, String> stringTags, Map<String, String> stringValues, Map<String, Long> longValues) {
        // Field mapping: rid becomes the report id, stringTags the tags, stringValues the extras
        // and longValues the long fields.
        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setReportId(rid)
                .setTags(stringTags)
                .setExtras(stringValues)
                .setLongFields(longValues)
                .build();
        ITracker.PMMReport().report(
                customReport
        );
    }
}
