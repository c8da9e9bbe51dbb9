/*
 * Turns stored power frames into outgoing reports. storePowerFrameList hands a PowerStack's
 * consumer lists to PowerFrameStore. reportPowerFrames later reads the stored frames back, adds
 * the device and app details from buildExtraInfo, and sends them through the channels that the
 * PowerAbUtils switches turn on. Those channels are an HTTP post of the whole JSON report, then
 * either one PMM custom report holding all attributions, or one custom report per contribution
 * plus an optional aggregated error report. PowerFrameStore is the state shared by the two public
 * entry points, and its contribution lists are cleared only after all enabled channels have been
 * called without throwing.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.auth.PDDUser;
import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power_monitor.data.PowerStack;
import com.valdanor.pinduoduo.power_monitor.data.PowerStat;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PowerFrameReporter {
    /**
     * A null stack, or a stack whose consumerLists is null, is logged and dropped, so nothing
     * reaches the store. Otherwise the stack object is passed along with its lists.
     */
    public static void storePowerFrameList(PowerStack powerStack) {
        Logger.i("PDD.PowerFrameReport", "storePowerFrameList powerStack == " + powerStack);
        if (powerStack != null && powerStack.consumerLists != null) {
            PowerFrameStore.storePowerFrames(powerStack.consumerLists, powerStack);
        } else {
            Logger.e("PDD.PowerFrameReport", "powerStack or its mpcList is null");
        }
    }

    /**
     * Returns early when the store holds no frames, so an empty batch is never built or sent and
     * the store is left untouched.
     */
    public static void reportPowerFrames() {
        List<PowerFrame> powerFrames = PowerFrameStore.getPowerFrames();
        if (powerFrames.isEmpty()) {
            Logger.i("PDD.PowerFrameReport", "attributions is empty");
            return;
        }
        PowerFrameExtraInfo extraInfo = buildExtraInfo();
        try {
            // The payload is put in as a string rather than a nested object, so a receiver has to
            // parse the report and then parse payload a second time.
            JSONObject report = new JSONObject();
            report.put("eventType", "POWER");
            report.put("msg", "");
            report.put("traceId", PowerUtils.generateSessionId());
            JSONObject payload = new JSONObject();
            // Both extraInfo and the frames are turned into text by JSONFormatUtils and then
            // parsed back into org.json objects. A failure here jumps to the catch below and skips
            // the clear.
            JSONObject extraInfoJson = new JSONObject(JSONFormatUtils.toJson(extraInfo));
            JSONArray attributions = new JSONArray(JSONFormatUtils.toJson(powerFrames));
            payload.put("extraInfo", extraInfoJson);
            payload.put("attributions", attributions);
            report.put("payload", payload.toString());
            Logger.i("PDD.PowerFrameReport", "jsonObject: " + report.toString());
            if (PowerAbUtils.isPowerToNetEnabled()) {
                PowerHttpCall.httpCallByRequestBodyString(getReportUrl(), report.toString());
            }
            // With the contribute-data switch on, per-contribution reports go out and the error
            // report may follow. With it off, the single report carrying the whole attributions
            // array is used instead.
            if (PowerAbUtils.isChangeContributeDataEnabled()) {
                reportFrame2PmmNew(powerFrames, attributions);
                if (PowerAbUtils.isFrameReportErrorEnabled()) {
                    reportFrame2PmmError(powerFrames, attributions, report);
                }
            } else {
                reportFrame2Pmm(attributions);
            }
            // Clearing comes last, so an exception anywhere above leaves the stored data in place.
            PowerFrameStore.clearContributionLists();
        } catch (Exception e) {
            Logger.e("PDD.PowerFrameReport", "json exception: " + e);
        }
    }

    /**
     * Gathers the device and session fields sent with the report. category is always 5, cpuArch is
     * "64" or "32" depending on DeviceUtils.is64Bit, osVer is SDK_INT as text, appId is set from
     * PowerUtils.getDeviceTier(), and reportTime is the wall-clock time at the moment of building.
     */
    public static PowerFrameExtraInfo buildExtraInfo() {
        PowerFrameExtraInfo.Builder builder = new PowerFrameExtraInfo.Builder();
        builder.setCategory(5).setEventType("POWER").setAppVersion(AppBuildConfig.getVersionName()).setInternalNo(NumberUtils2.format(CommonUtil.getInternalNo(NewBaseApplication.getContext()))).setChannel(AppSession.getInstance().getChannel()).setUserId(PDDUser.getUid()).setAppId(PowerUtils.getDeviceTier()).setDeviceId(AppSession.getInstance().getDeviceId()).setBuildNo(AppBuildConfig.gitCommitHash).setOsVer(String.valueOf(Build.VERSION.SDK_INT)).setCpuArch(DeviceUtils.is64Bit() ? "64" : "32").setUa(PowerUtils.getUserAgent()).setBrand(Build.BRAND).setModel(Build.MODEL).setManufacture(Build.MANUFACTURER).setPlatform("Android").setMemorySize(PowerUtils.getTotalMemory()).setFreeMemory(PowerUtils.getAvailableMemory()).setForeground(PowerUtils.isAppForeground()).setReportTime(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * Returns a constant endpoint and logs it on each call. In this file, the HTTP channel in
     * reportPowerFrames is its only caller.
     */
    public static String getReportUrl() {
        Logger.i("PDD.PowerFrameReport", "return url one: " + "https://apm.example/api/pmm/scene");
        return "https://apm.example/api/pmm/scene";
    }

    /**
     * Maps each frame to the key "attr." plus its attribution, with that frame's contributions as
     * a JSON array string for the value. Frames sharing an attribution overwrite one another: two
     * frames both with attribution "X" leave a single "attr.X" entry, taken from the later frame.
     * A frame whose contributions fail to serialize is logged and left out instead of aborting the
     * map.
     */
    public static Map<String, String> buildAttributionMap(List<PowerFrame> powerFrames) {
        HashMap attributionMap = new HashMap();
        Iterator safeListIterator = NullSafeOps.safeListIterator(powerFrames);
        while (safeListIterator.hasNext()) {
            PowerFrame powerFrame = (PowerFrame) safeListIterator.next();
            List<PowerContribution> contributions = powerFrame.contributions;
            try {
                attributionMap.put("attr." + powerFrame.attribution, new JSONArray(JSONFormatUtils.toJson(contributions)).toString());
            } catch (Exception e) {
                Logger.e("PDD.PowerFrameReport", e);
            }
        }
        return attributionMap;
    }

    /**
     * Sends one custom report whose only tag is the full attributions array string. A report id of
     * zero or below is treated as disabled, and nothing is sent.
     */
    private static void reportFrame2Pmm(JSONArray attributions) {
        long contributionPmmCode = PowerSdk.getInstance().getContributionPmmCode();
        Logger.i("PDD.PowerFrameReport", "reportFrame2Pmm groupId == " + contributionPmmCode);
        if (contributionPmmCode <= 0) {
            return;
        }
        Logger.i("PDD.PowerFrameReport", "reportFrame2Pmm array == " + attributions);
        HashMap tags = new HashMap();
        NullSafeOps.safeMapPut(tags, "attributions", attributions.toString());
        CustomReport report = new CustomReport.CustomReportBuilder().setTags(tags).setReportId(contributionPmmCode).build();
        ITracker.PMMReport().reportCustom(report);
    }

    /**
     * Sends one custom report per non-null contribution of each non-null frame, all with the same
     * report id. Three frames with two contributions each therefore give six reports. Every report
     * repeats the full attributions string and, when splitting is on, every attr.* entry, so each
     * row can be read on its own.
     */
    private static void reportFrame2PmmNew(List<PowerFrame> powerFrames, JSONArray attributions) {
        long contributionPmmCode = PowerSdk.getInstance().getContributionPmmCode();
        Logger.i("PDD.PowerFrameReport", "reportFrame2Pmm groupId == " + contributionPmmCode);
        if (contributionPmmCode <= 0) {
            return;
        }
        // One exceedId is drawn per call, not per report, so all reports from one batch share it.
        // With the switch off, the empty string makes the isEmpty check below skip the tag.
        String uuid = PowerAbUtils.isAddExceedFlagEnabled() ? UUID.randomUUID().toString() : "";
        Logger.i("PDD.PowerFrameReport", "reportFrame2PmmNew exceedId == " + uuid);
        Logger.i("PDD.PowerFrameReport", "reportFrame2PmmNew array == " + powerFrames);
        Map attributionMap = new HashMap();
        if (PowerAbUtils.isSplitReportAttributionEnabled()) {
            attributionMap = buildAttributionMap(powerFrames);
        }
        // Read once before the loops, so every report in a batch uses the same setting.
        boolean formatEventTime = PowerAbUtils.isFormatEventTimeEnabled();
        Iterator safeListIterator = NullSafeOps.safeListIterator(powerFrames);
        while (safeListIterator.hasNext()) {
            PowerFrame powerFrame = (PowerFrame) safeListIterator.next();
            if (powerFrame != null) {
                Iterator safeListIterator2 = NullSafeOps.safeListIterator(powerFrame.contributions);
                while (safeListIterator2.hasNext()) {
                    PowerContribution powerContribution = (PowerContribution) safeListIterator2.next();
                    if (powerContribution != null) {
                        HashMap tags = new HashMap();
                        HashMap longFields = new HashMap();
                        HashMap floatFields = new HashMap();
                        if (!TextUtils.isEmpty(uuid)) {
                            NullSafeOps.safeMapPut(tags, "exceedId", uuid);
                        }
                        NullSafeOps.safeMapPut(tags, "attributions", attributions.toString());
                        NullSafeOps.safeMapPut(tags, "attribution", powerFrame.attribution);
                        if (!attributionMap.isEmpty()) {
                            tags.putAll(attributionMap);
                        }
                        NullSafeOps.safeMapPut(tags, "item", powerContribution.item);
                        NullSafeOps.safeMapPut(tags, "name", powerContribution.name);
                        // power is cast to long, which drops any fraction (12.9 becomes 12).
                        // eventTime is used as epoch milliseconds by the Date formatting below.
                        NullSafeOps.safeMapPut(longFields, "power", (long) powerContribution.power);
                        NullSafeOps.safeMapPut(longFields, "eventTime", powerContribution.eventTime);
                        if (formatEventTime) {
                            try {
                                // A new SimpleDateFormat is built per report rather than shared.
                                // The device's default locale and time zone decide the text, and a
                                // formatting error only drops this one tag.
                                tags.put("formatEventTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(powerContribution.eventTime)));
                            } catch (Exception e) {
                                Logger.e("PDD.PowerFrameReport", e);
                            }
                        }
                        // otherData is a JSON string parsed for each contribution. When it is
                        // empty or parses to null, mp, threshold, powerLevel, duration and the
                        // other extra fields are simply absent from that report.
                        if (!TextUtils.isEmpty(powerContribution.otherData)) {
                            PowerContribution.OtherData otherData = JSONFormatUtils.fromJson(powerContribution.otherData, PowerContribution.OtherData.class);
                            if (otherData != null) {
                                NullSafeOps.safeMapPut(tags, "mp", otherData.mp);
                                NullSafeOps.safeMapPut(tags, "background", String.valueOf(otherData.background));
                                NullSafeOps.safeMapPut(floatFields, "threshold", (float) otherData.threshold);
                                // threshold is sent twice: once raw as a float, and once as the
                                // long final_threshold after PowerStat.toPercent.
                                NullSafeOps.safeMapPut(longFields, "final_threshold", (long) PowerStat.toPercent(otherData.threshold));
                                NullSafeOps.safeMapPut(floatFields, "totalPower", (float) otherData.totalPower);
                                NullSafeOps.safeMapPut(longFields, "powerLevel", (long) otherData.powerLevel);
                                NullSafeOps.safeMapPut(longFields, "duration", (long) otherData.duration);
                                NullSafeOps.safeMapPut(tags, "hpNotice", String.valueOf(otherData.hpNotice));
                            }
                        }
                        Logger.i("PDD.PowerFrameReport", "reportFrame2PmmNew tagsMap == " + tags + ", longValueMap == " + longFields + ", floatValueMap == " + floatFields);
                        com.valdanor.core.track.api.report.model.CustomReport report = new com.valdanor.core.track.api.report.model.CustomReport.CustomReportBuilder().setTags(tags).setLongFields(longFields).setFloatFields(floatFields).setReportId(contributionPmmCode).build();
                        ITracker.PMMReport().reportCustom(report);
                    }
                }
            }
        }
    }

    /**
     * Sends one aggregated error report with module 100423 and code 10001 for the whole batch,
     * using a single otherData sample picked by the loop below. Its caller runs it only when both
     * the contribute-data switch and the error-report switch are on.
     */
    private static void reportFrame2PmmError(List<PowerFrame> powerFrames, JSONArray attributions, JSONObject report) {
        Logger.i("PDD.PowerFrameReport", "reportFrame2PmmError jo == " + report + ", ja == " + attributions);
        if (powerFrames.isEmpty()) {
            Logger.i("PDD.PowerFrameReport", "reportFrame2PmmError return by powerFrameList empty");
            return;
        }
        String otherDataJson = "";
        Map tags = new HashMap();
        NullSafeOps.safeMapPut(tags, "attributions", attributions.toString());
        if (PowerAbUtils.isSplitReportAttributionEnabled()) {
            Map<String, String> attributionMap = buildAttributionMap(powerFrames);
            if (!attributionMap.isEmpty()) {
                tags.putAll(attributionMap);
            }
        }
        Map floatFields = new HashMap();
        Map longFields = new HashMap();
        // Each frame's first non-empty otherData overwrites the previous one, so the last frame that has one wins.
        Iterator safeListIterator = NullSafeOps.safeListIterator(powerFrames);
        while (safeListIterator.hasNext()) {
            PowerFrame powerFrame = (PowerFrame) safeListIterator.next();
            if (!powerFrame.contributions.isEmpty()) {
                Iterator safeListIterator2 = NullSafeOps.safeListIterator(powerFrame.contributions);
                while (safeListIterator2.hasNext()) {
                    PowerContribution powerContribution = (PowerContribution) safeListIterator2.next();
                    if (!TextUtils.isEmpty(powerContribution.otherData)) {
                        otherDataJson = powerContribution.otherData;
                        break;
                    }
                }
            }
        }
        // When no contribution has otherData, otherDataJson stays "" and only the attribution tags
        // are reported.
        PowerContribution.OtherData otherData = JSONFormatUtils.fromJson(otherDataJson, PowerContribution.OtherData.class);
        Logger.i("PDD.PowerFrameReport", "otherData == " + otherData);
        // Unlike the per-contribution reports, this report carries no item, name, power or
        // eventTime of individual contributions. Only the attribution tags and the one otherData
        // sample are sent.
        if (otherData != null) {
            NullSafeOps.safeMapPut(tags, "mp", otherData.mp);
            NullSafeOps.safeMapPut(tags, "background", String.valueOf(otherData.background));
            NullSafeOps.safeMapPut(tags, "hpNotice", String.valueOf(otherData.hpNotice));
            NullSafeOps.safeMapPut(floatFields, "threshold", (float) otherData.threshold);
            NullSafeOps.safeMapPut(floatFields, "totalPower", (float) otherData.totalPower);
            NullSafeOps.safeMapPut(longFields, "final_threshold", (long) PowerStat.toPercent(otherData.threshold));
            NullSafeOps.safeMapPut(longFields, "powerLevel", (long) otherData.powerLevel);
            NullSafeOps.safeMapPut(longFields, "duration", (long) otherData.duration);
        }
        Logger.i("PDD.PowerFrameReport", "reportFrame2PmmError tagsMap == " + tags + ", longValueMap == " + longFields + ", floatValueMap == " + floatFields);
        // The tags map, holding attributions and any attr.* entries, goes in as the error's
        // parameters.
        ErrorReport errorReport = new ErrorReport.ErrorReportBuilder().withModule(100423).withErrorCode(10001).withErrorMsg("power exception item").putParams(tags).setFloatFields(floatFields).setLongFields(longFields).build();
        ITracker.PMMReport().reportError(errorReport);
    }
}
