/*
 * Holds scan-flow helpers shared by the scan screens: a global enabled flag, broadcasting a scan
 * result to web pages through the message center, opening the package edit page for remark
 * changes, and light-mode switches that combine station settings, gray config and the user's own
 * switch. reportOcrStats samples OCR timing, temperature and focus statistics and reports them on
 * an IO thread. All members are static, so state lives in the enabled field and in
 * BasicSettingManager.
 */
package com.valdanor.station.scan_component.util;

import android.content.Context;
import android.os.Bundle;

import com.melvetor.android.common.useragent.DeviceInfoUtils;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.scan_component.PopRepoEntity;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

/**
 * 扫描业务工具类
 */
public class ScanUtil {

    /**
     * Global on/off state with no synchronization; read and written through isEnabled and
     * setEnabled.
     */
    public static boolean enabled;


    public static void postScanMessage(ScanMessage msg) {
        // The ScanMessage is placed under "data" in a message named h5_post_notification; if
        // putting it fails, the error is logged and nothing is sent.
        JsonMessage message = new JsonMessage("h5_post_notification");
        try {
            message.data.put("data", msg);
            MessageCenter2.getInstance().sendMessage(message);
        } catch (JSONException e) {
            Logger.e("ScanUtil", e);
        }
    }

    public static void openPackageEdit(PopRepoEntity.PackageInfoForEdit info, Context context) {
        if(info==null){
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("package_id", info.packageId);
        bundle.putString("wp_code", info.wpCode);
        bundle.putString("wall_code", info.waybillCode);
        bundle.putString("wp_name", info.wpName);
        bundle.putString("user_name", info.customerName);
        bundle.putString("user_mobile", info.mobile);
        bundle.putString("remark", info.remark);
        // Remark editing is shown only for operateMode 1, while onlyModifyRemark is always set for
        // this entry point.
        bundle.putBoolean("show_remark", info.operateMode == 1);
        bundle.putBoolean("onlyModifyRemark", true);
        RouteNavigator.getInstance().buildRoute("package_edit")
                .with(bundle)
                .go(context);
    }

    /**
     * Payload for postScanMessage; the field names are kept in snake case.
     */
    public static class ScanMessage {
        public int error_code;
        public int type;
        public String code;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void reportOcrStats(final Map<String, Long> ct, final List<Integer> focusType, final float batteryTemp) {
        if(ct==null){
            return;
        }
        // Sampling is checked only when the report switch is on, and the heavy work runs on an IO
        // thread with the same map and list references the caller passed.
        if(AbUtils.isStaticReport()&&shouldReportOcr()){
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "reportOptOcrCount", () ->
                    buildAndReportOcrStats(ct, batteryTemp, focusType));
        }
    }

    public static void setLightModeSwitch(boolean lightModeSwitch) {
        BasicSettingManager.setLightBarOpen(lightModeSwitch);
    }

    public static boolean isLightZoneEnabled() {
        boolean result = false;
        // Off unless the station's light mode is 1. With the device gray flag set, the user's
        // light bar switch decides; without it, the zone is always enabled.
        if (isLightModeOn()) {
            if(isDeviceInboundLightGray()) {
                result = BasicSettingManager.isLightBarOpen();
            }
            else {
                result = true;
            }
        }
        return result;
    }

    public static void setLightZoneSwitch(boolean lightZoneSwitch) {
        BasicSettingManager.setBigContinueOpen(lightZoneSwitch);
    }

    public static boolean isBigKeepEnabled() {
        boolean result = false;
        // Requires both lightMode and lightZone to be 1 before the user's big continue switch is
        // read.
        if (isLightZoneOn()) {
            result = BasicSettingManager.isBigContinueOpen();
        }
        return result;
    }
    
    public static boolean isLightModeOn() {
        boolean result = false;
        BasicSettingEntity.StationSettingDetailDTO stationSettingDetailDTO = BasicSettingManager.getStationSettingDetail();
        if (stationSettingDetailDTO != null && stationSettingDetailDTO.lightMode == 1) {
            result = true;
        }
        return result;
    }

    public static boolean isLightZoneOn() {
        boolean result = false;
        BasicSettingEntity.StationSettingDetailDTO stationSettingDetailDTO = BasicSettingManager.getStationSettingDetail();
        if (stationSettingDetailDTO != null
                && stationSettingDetailDTO.lightMode == 1
                && stationSettingDetailDTO.lightZone == 1
        ) {
            result = true;
        }
        return result;
    }

    public static boolean isDeviceInboundLightGray() {
        boolean result = false;
        BasicSettingEntity.GrayConfigDTO grayConfigDTO = BasicSettingManager.getGrayConfig();
        if(grayConfigDTO != null && grayConfigDTO.deviceInboundLightModelSwitchGray) {
            result = true;
        }
        return result;
    }

    public static boolean isBigKeepGray() {
        boolean result = false;
        BasicSettingEntity.GrayConfigDTO grayConfigDTO = BasicSettingManager.getGrayConfig();
        if(grayConfigDTO != null && grayConfigDTO.bigKeepStatus) {
            result = true;
        }
        return result;
    }

    private static boolean shouldReportOcr(){
        boolean should = true;
        // The configured value is a one-in-N rate; with the default 3, nextInt(3) returns 0 about
        // a third of the time, so roughly one call in three reports.
        int value = NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("camera.report_info", "3"), 3);
        if(new Random().nextInt(value)!=0){
            should = false;
        }
        return should;
    }

    private static float calculateFocusRatio(List<Integer> ft){
        float ratio = 0f;
        // Counts entries equal to 1 and divides by the list size. Example: [1, 0, 1, 1] gives 3 /
        // 4 = 0.75. Callers only reach this with a non-empty list.
        float size = NullSafeOps.size(ft);
        float focusSum=0;
        Iterator iterator = NullSafeOps.iterator(ft);
        while (iterator.hasNext()) {
            Integer i = (Integer) iterator.next();
            if(i!=null&& UnboxGuard.intValue(i)==1){
                focusSum++;
            }
        }
        ratio = 1 * focusSum/size;
        return ratio;
    }

    private static void buildAndReportOcrStats(final Map<String, Long> ct, final float batteryTemp, final List<Integer> focusType) {
        long algoTime=0;
        long detectTime=0;
        HashMap<String, Float> data = new HashMap<>();
        // Missing keys leave the value at 0, so a missing end time makes detect_consume negative
        // when a send time exists.
        if(NullSafeOps.getValue(ct, "algo_ocr")!=null){
            algoTime = UnboxGuard.longValue((Long)NullSafeOps.getValue(ct, "algo_ocr"));
        }
        if(NullSafeOps.getValue(ct, "t_end_ocr")!=null){
            detectTime = UnboxGuard.longValue((Long)NullSafeOps.getValue(ct, "t_end_ocr"));
        }
        if(NullSafeOps.getValue(ct, "send_ocr_time")!=null){
            // detect_consume is the end time minus the send time. Example: t_end_ocr 1500 and
            // send_ocr_time 1200 give 300.
            detectTime -= UnboxGuard.longValue((Long)NullSafeOps.getValue(ct, "send_ocr_time"));
        }
        NullSafeOps.putEntry(data, "detect_consume", (float) (detectTime));
        NullSafeOps.putEntry(data, "face_sheet_average_consume", (float) (algoTime));
        NullSafeOps.putEntry(data, "cpu_temp", DeviceInfoUtils.getCpuTemperature());
        NullSafeOps.putEntry(data, "battery_temp", batteryTemp);
        // Focus metrics are added only for a non-empty list; last_focus_type is the final entry of
        // the list.
        if(focusType!=null&&NullSafeOps.size(focusType)>0) {
            NullSafeOps.putEntry(data, "focus_total", (float) NullSafeOps.size(focusType));
            NullSafeOps.putEntry(data, "focus_ratio", calculateFocusRatio(focusType));
            NullSafeOps.putEntry(data, "last_focus_type", (float) UnboxGuard.intValue((Integer) NullSafeOps.get(focusType, NullSafeOps.size(focusType) - 1)));
        }
        HashMap<String, String> tag = new HashMap<>();
        // The biz type tag lets the report be split by session type.
        NullSafeOps.put(tag,"biz_type", ""+AppSession.getInstance().getSessionInfo().getBizType());
        PmmReportUtil.reportPmmFloat(90299, tag, data);
    }
}
