/*
 * Gathers per-slot render metrics in maps of tags, floats and strings that live as long as the
 * tracker, so each report also carries values left by earlier stages. The mark methods fill the
 * maps; only render success and failure go through recordTiming, which posts the maps to an I/O
 * thread for a PMM report with id 90720, while parse marks wait for the next render report. Error
 * marks also pass through reportError, which may raise a handled crash report. Slot names join the
 * business type value with a name or page URL.
 */
package com.valdanor.pinduoduo.lego.v8;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.service.ILegoModuleService;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SlotTracker {
    private static final String TAG = "LegoV8.SlotTrk";

    /**
     * Concurrent maps, because the I/O task reads them while mark methods may still write on the
     * caller's thread.
     */
    private final Map<String, Float> floatValues = new ConcurrentHashMap<>();
    private final Map<String, String> stringValues = new ConcurrentHashMap<>();
    private final Map<String, String> tags = new ConcurrentHashMap<>();
    private final Context context;
    private final ILegoModuleService.BusinessType slotConfig;
    /**
     * Set by markRenderStart; recordTiming adds the total cost only once this is positive.
     */
    private long startTime = -1L;
    private String slotName = "";

    public SlotTracker(Context context, ILegoModuleService.BusinessType slotConfig, String name) {
        this.context = context;
        this.slotConfig = slotConfig;

        // A business type with value "home" and name "banner" gives slot "home.banner"; without a
        // business type the name stays empty and no tags are set.
        if (slotConfig != null) {
            slotName = slotConfig.value + "." + name;
            NullSafeOps.safeMapPut(tags, "lego_slot_name", slotName);
            NullSafeOps.safeMapPut(tags, "le_slot_page_path", slotConfig.value);

            LegoLog.info(TAG, "lego slot name when created: " + slotName);
        }
    }

    private void track() {
        ThreadPool.getInstance().ioTask(ThreadBiz.Lego, "LegoV8SlotTracker#track", new Runnable() {
            @Override
            public void run() {
                // The maps are read when the task runs, so values written after posting but before
                // execution are included.
                LegoLog.info(TAG, "track: tags: " + tags + ", floatValues: " + floatValues);
                PmmReportUtil.reportPmmAll(90720, tags, stringValues, null, floatValues);
            }
        });
    }

    public void updateSlotName(LegoLoadOptions options) {
        // A non-empty page URL replaces the name part, e.g. "home" and "/goods" give
        // "home./goods"; the tag is rewritten even when the name does not change.
        if (options != null && !TextUtils.isEmpty(options.getPageUrl())) {
            if (slotConfig != null) {
                slotName = slotConfig.value + "." + options.getPageUrl();
            } else {
                slotName = options.getPageUrl();
            }
        }
        NullSafeOps.safeMapPut(tags, "lego_slot_name", slotName);

        LegoLog.info(TAG, "lego slot name when changed: " + slotName);
    }

    public String getSlotName() {
        return TextUtils.isEmpty(slotName) ? "" : slotName;
    }


    public String getHtmlPath() {
        // E.g. value "home" gives "home.html"; empty without a business type.
        return slotConfig != null ? slotConfig.value + ".html" : "";
    }

    public void markRenderStart() {
        NullSafeOps.safeMapPut(floatValues, "le_slot_render_start", 1f);

        // Elapsed realtime counts from boot, so deltas against it are not affected by wall-clock
        // changes.
        startTime = SystemClock.elapsedRealtime();

        LegoLog.info(TAG, "onStart: " + startTime);
    }

    public void markCreateView(long elapsedRealtime) {
        float costMs = (SystemClock.elapsedRealtime() - elapsedRealtime);

        NullSafeOps.safeMapPut(floatValues, "le_slot_create_view", costMs);
    }

    public void markParserFailed(Exception e, long elapsedRealtime) {
        // Parse failures set the floats and raise error 630300 but do not call track, so they
        // reach the PMM report only with a later render outcome.
        NullSafeOps.safeMapPut(floatValues, "le_slot_parser_failed", 1f);

        float costMs = (SystemClock.elapsedRealtime() - elapsedRealtime);
        NullSafeOps.safeMapPut(floatValues, "le_slot_parser_cost", costMs);
        reportError(null, 630300,
                NullSafeOps.safeExceptionMessage(e), new HashMap<String, String>());

        LegoLog.error(TAG, "initWithTemplate failed: " + getSlotName(), e);
    }

    public void markParseSuccess(
            long startMs,
            float resLoadCost,
            String engName
    ) {
        NullSafeOps.safeMapPut(tags, "le_slot_expr_type", engName);
        NullSafeOps.safeMapPut(floatValues, "le_slot_parser_failed", 0f);

        float costMs = (SystemClock.elapsedRealtime() - startMs);
        // Parser cost leaves out resource loading: 40 ms elapsed with resLoadCost 15 records 25,
        // and the 15 is stored on its own.
        NullSafeOps.safeMapPut(floatValues, "le_slot_parser_cost", costMs - resLoadCost);
        NullSafeOps.safeMapPut(floatValues, "le_slot_onresload_cost", resLoadCost);

        LegoLog.info(TAG, "initWithTemplate success: " + getSlotName());
    }

    public void markRenderSuccess(float indexCost,
                                  float renderCost,
                                  float domReadyCost) {
        NullSafeOps.safeMapPut(floatValues, "le_slot_render_success", 1f);
        NullSafeOps.safeMapPut(floatValues, "le_slot_render_failed", 0f);
        recordTiming(indexCost, renderCost, domReadyCost);

        LegoLog.info(TAG, "renderWithData success: " + getSlotName());
    }

    public void markRenderFailed(
            LegoContext legoContext,
            int errorCode,
            String errorMessage,
            Exception e,
            float indexCost,
            float renderCost,
            float domReadyCost,
            String template,
            String dataString,
            String callStack
    ) {
        NullSafeOps.safeMapPut(floatValues, "le_slot_render_success", 0f);
        NullSafeOps.safeMapPut(floatValues, "le_slot_render_failed", 1f);

        recordTiming(indexCost, renderCost, domReadyCost);

        HashMap<String, String> ext = new HashMap<>();
        // The content map carries the error code, exception message, full template, data string
        // and call stack; reportError adds the slot name.
        NullSafeOps.safeMapPut(ext, "errorCode", errorCode + "");
        NullSafeOps.safeMapPut(ext, "errorMessage", NullSafeOps.safeExceptionMessage(e));
        NullSafeOps.safeMapPut(ext, "template", template);
        NullSafeOps.safeMapPut(ext, "dataString", dataString);
        NullSafeOps.safeMapPut(ext, "callStack", callStack);
        reportError(legoContext, 630301, errorMessage + " callStack: " + callStack, ext);

        LegoLog.error(TAG, "renderWithData error: " + getSlotName(), e);
    }


    private void recordTiming(float indexCost,
                              float renderCost,
                              float domReadyCost) {
        // Stores the three stage costs, adds the total since markRenderStart (start at 10000 ms
        // and now 10350 ms gives 350) and then triggers the report.
        NullSafeOps.safeMapPut(floatValues, "le_slot_render_cost", renderCost);
        NullSafeOps.safeMapPut(floatValues, "le_slot_index_cost", indexCost);
        NullSafeOps.safeMapPut(floatValues, "le_slot_ondomready_cost", domReadyCost);

        if (startTime > 0) {
            float costMs = (SystemClock.elapsedRealtime() - startTime);
            NullSafeOps.safeMapPut(floatValues, "le_slot_cost", costMs);
        }

        track();
    }


    private void reportError(LegoContext context, int errorCode,
                             String errorMessage, Map<String, String> errorContent) {
        if (errorContent != null) {
            NullSafeOps.safeMapPut(errorContent, "slotName", getSlotName());
        }
        // The crash report is skipped only when this AB switch returns true; its message is the
        // text given, e.g. the render message joined with the call stack.
        boolean notReport50300 = AbTest.isTrue(
                "ab_not_report_lego_view_render_error_50300",
                false);
        if (!notReport50300) {
            CrashPlugin.getInstance().reportHandled(new RuntimeException(errorMessage));
        }
    }


}
