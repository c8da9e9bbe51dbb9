/*
 * A listener that receives stats reports keyed by an appID, in four variants that differ by which
 * maps of string, float and counter values they carry. It also receives error codes with messages,
 * throwables, JSON response strings and Bundles.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.os.Bundle;

import java.util.Map;

public interface MediaEventListener {
     void onSummary(long appID, Map<String, String> summaryInfo, Map<String, Float> floatStat);
     void onStats(long appID, Map<String, String> summaryInfo, Map<String, Float> floatStat);
     void onExtendedStats(long appID, Map<String, String> summaryInfo, Map<String, Long> counterStat, Map<String, Float> floatStat);
     void onTagStats(long appID, Map<String, String> summaryInfo, Map<String, String> stringInfo, Map<String, Float> floatStat);
     void onError(int errCode, String errMsg);
     void onThrowable(Throwable throwable);
     void onMessage(String respJson);
     void onBundle(Bundle bundle);
}
