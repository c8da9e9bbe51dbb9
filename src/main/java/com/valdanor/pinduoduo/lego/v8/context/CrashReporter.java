/*
 * Ties a caller-supplied extra-info source to the crash plugin and the caton plugin, and forwards
 * handled errors to the crash plugin. registerProvider adds one callback each for ANRs, crashes,
 * exceptions and catons, and every one of them answers getExtraInfo by asking the given provider
 * at the moment it is called. The state callbacks only write an error log line; they do not change
 * or filter the record they receive. onError sends a throwable on to the crash plugin's
 * reportLego.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.apm.anr.ApmRecord;
import com.valdanor.pinduoduo.apm.crash.callback.CrashReportCallback;
import com.valdanor.pinduoduo.apm.crash.callback.CrashStateCallback;
import com.valdanor.pinduoduo.apm.crash.callback.ExceptionCallback;
import com.valdanor.pinduoduo.apm.caton.CatonPlugin;
import com.valdanor.pinduoduo.apm.caton.CatonRecord;
import com.valdanor.pinduoduo.apm.caton.listener.CatonListener;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.lego.dependency.ErrorHandler;
import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.util.Map;

public class CrashReporter implements ErrorHandler {
    @Override
    public void registerProvider(ExtraInfoProvider provider) {
        // The provider is asked for its map each time the plugin calls getExtraInfo, so values it
        // changes later still show up in later reports.
        CrashPlugin.getInstance().addAnrCallback(new CrashStateCallback() {
            @Override
            public Map<String, String> getExtraInfo() {
                return provider.getExtraInfo();
            }

            @Override
            public void onStateChanged(ApmRecord record) {
                LegoLog.error("LegoCrashReporter", "onAnrHappen");
            }
        });

        // Same pattern as the ANR callback: extras come from the provider, and the report itself
        // is only logged here.
        CrashPlugin.getInstance().addCrashCallback(new CrashReportCallback() {
            @Override
            public Map<String, String> getExtraInfo() {
                return provider.getExtraInfo();
            }

            @Override
            public void onCrashReport(ExceptionBean exceptionBean) {
                LegoLog.error("LegoCrashReporter", "onCrashHappen");
            }
        });

        // Only getExtraInfo is overridden here, so the log line sits inside it and is written
        // every time extras are requested for an exception.
        CrashPlugin.getInstance().addExceptionListener(new ExceptionCallback() {
            @Override
            public Map<String, String> getExtraInfo() {
                LegoLog.error("LegoCrashReporter", "onExceptionHappen");
                return provider.getExtraInfo();
            }
        });


        // Caton events get the same extras; onCatonInfo only logs and leaves the record untouched.
        CatonPlugin.getInstance().addListener(new CatonListener() {
            @Override
            public Map<String, String> getExtraInfo() {
                return provider.getExtraInfo();
            }

            @Override
            public void onCatonInfo(CatonRecord record) {
                LegoLog.error("LegoCrashReporter", "onCatonHappen");
            }
        });
    }

    @Override
    public void onError(Throwable tr) {
        // Passes the throwable to the crash plugin's reportLego without logging it locally.
        CrashPlugin.getInstance().reportLego(tr);
    }
}
