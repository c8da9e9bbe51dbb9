/*
 * Asks DynamicSOTask to fetch a list of native libraries and relays each outcome to the caller's
 * listener while logging and reporting it. checkAndFetchSo only logs the list and passes it to
 * fetchSo. fetchSo wraps the caller's listener in an anonymous one that forwards, logs and reports
 * a success. It only forwards a plain failure, and it reports and logs a coded failure only when
 * an error object is present.
 */
package com.valdanor.station.dynamicso;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask.SoReadyListener;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoError;
import com.valdanor.station.functional.ConsumerUtil;

import java.util.List;

public class DySoLoadUtil {

    public static void checkAndFetchSo(List<String> soList, SoReadyListener listener) {
        PLog.i("DySoLoadUtil", "checkAndFetchSo soList: " + soList);
        fetchSo(soList, listener);
    }

    private static void fetchSo(List<String> list, DynamicSOTask.SoReadyListener listener) {
        DynamicSOTask.checkAndFetchSo(list, new SoReadyListener() {
            private void notifySoReady(String soName, SoReadyListener l) {
                l.onReady(soName);
            }

            private void notifySoFailure(String name, String errorMsg, SoReadyListener l) {
                l.onFail(name, errorMsg);
            }

            @Override
            public void onReady(String soName) {
                // Forwarding comes before the log and the success report, so a listener that
                // throws would skip both.
                ConsumerUtil.acceptIfNonNull(listener, l -> notifySoReady(soName, l));
                PLog.i("DynamicSOTask", "onReady:" + soName);

                DySoReportUtil.reportFetchSuccess(soName);
            }

            @Override
            public void onFail(String soName, String errorMsg) {
                ConsumerUtil.acceptIfNonNull(listener, l -> notifySoFailure(soName, errorMsg, l));
            }

            @Override
            public void onFailWithCode(String soName, String errorMsg, DynamicSoError dySoError) {
                // The interface's default onFailWithCode runs first. Reporting needs a non-null
                // error object because its code and message fill the report.
                SoReadyListener.super.onFailWithCode(soName, errorMsg, dySoError);
                if (dySoError != null) {
                    DySoReportUtil.reportFetchFailure(soName, errorMsg,
                            dySoError.getCode(), dySoError.getMessage());
                    PLog.i("DySoLoadUtil", "onFailed:name=%s,msg=%s,dySOErrorCode=%d,dySoErrorMsg=%s", soName, errorMsg, dySoError.getCode(), dySoError.getMessage());
                }
            }
        });
    }
}
