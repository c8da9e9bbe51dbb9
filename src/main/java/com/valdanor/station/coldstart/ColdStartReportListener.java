/*
 * Callback used by the cold-start reporter, which calls onReported after handing its data to the
 * upload.
 */
package com.valdanor.station.coldstart;

public interface ColdStartReportListener {
    void onReady();

    void onReported();
}
