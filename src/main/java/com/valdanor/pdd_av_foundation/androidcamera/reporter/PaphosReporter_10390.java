/*
 * Sends camera metric events to ReportManager under group 10390, each as a map of string tags plus
 * a map of float values. toStringMap and toFloatMap build the shared part (event name, business
 * id, camera type) from an optional CameraStats. Each report method adds its own fields, then logs
 * and sends inside a catch that logs any Throwable. A second part records elapsed-realtime
 * timestamps per event name in a lock-guarded map and derives open and close durations from start
 * and end pairs.
 */
package com.valdanor.pdd_av_foundation.androidcamera.reporter;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.report.ReportManager;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 相机性能指标，耗时、错误码错误子码等，将其上传
 */
public class PaphosReporter_10390 {
    private static final String TAG = "PaphosReporter_10390";
    private static final int groupID = 10390;

    /**
     * Optional; while it is null, reports carry camera_type 0 and business_id "default".
     */
    private CameraStats cameraStats;
    /**
     * A fair lock hands access to waiting threads in arrival order; both timing methods take it
     * before touching mEventCostMap.
     */
    public final ReentrantLock mMapLock = new ReentrantLock(true);                     //map的操作应该加锁，防止出现多线程问题
    /**
     * Maps an event name to SystemClock.elapsedRealtime() in milliseconds; a later record under
     * the same name overwrites the earlier one.
     */
    private HashMap<String, Long> mEventCostMap;

    {
        mEventCostMap = new HashMap<>();
    }

    public void setCameraStats(CameraStats cameraStats) {
        this.cameraStats = cameraStats;
    }

    /**
     * Payload for reportOpenClose: new OpenCloseInfo("x") reports errorCode 0, errorSubCode 0 and
     * eventCost1 to eventCost3 all as -1.
     */
    public static class OpenCloseInfo {
        public String eventName;
        public int errorCode = 0;
        public int errorSubCode = 0;
        public int eventCost1 = -1;
        public int eventCost2 = -1;
        public int eventCost3 = -1;
        public int eventCost4 = 0;
        public int eventCost5 = 0;

        public OpenCloseInfo(String event) {
            this(event, 0, 0);
        }

        public OpenCloseInfo(String event, int errorCode, int errorSubCode) {
            this.eventName = event;
            this.errorCode = errorCode;
            this.errorSubCode = errorSubCode;
        }

        public OpenCloseInfo(String event, int errorCode, int errorSubCode, int eventCost1, int eventCost2, int eventCost3) {
            this.eventName = event;
            this.errorCode = errorCode;
            this.errorSubCode = errorSubCode;
            this.eventCost1 = eventCost1;
            this.eventCost2 = eventCost2;
            this.eventCost3 = eventCost3;
        }
    }

    protected Map<String,Float> toFloatMap(){
        // A fresh map on each call, so each report method can add its own keys without affecting
        // other reports.
        Map<String,Float> mMap = new HashMap<>();
        mMap.put("camera_type", cameraStats == null? 0 : (float) cameraStats.getCameraType());
        return mMap;
    }

    protected Map<String,String> toStringMap(String camera_open_close){
        Map<String,String> mMap = new HashMap<>();
        mMap.put("camera_event", camera_open_close);
        mMap.put("business_id", cameraStats == null? "default" : cameraStats.getBusinessId());
        return mMap;
    }
    //[start] for report data

    public void reportOpenClose(OpenCloseInfo laneInfo){
        // laneInfo must be non-null, since it is read before the try block.
        Map<String, String> stringMap = toStringMap(laneInfo.eventName);
        Map<String, Float> floatMap = toFloatMap();

        floatMap.put("errorCode", (float) laneInfo.errorCode);
        floatMap.put("errorSubCode", (float) laneInfo.errorSubCode);
        floatMap.put("eventCost1", (float) laneInfo.eventCost1);
        floatMap.put("eventCost2", (float) laneInfo.eventCost2);
        floatMap.put("eventCost3", (float) laneInfo.eventCost3);

        // Throwable is caught so that a logging or reporting failure does not reach the caller.
        try {
            Logger.log(TAG, "reportOpenClose " + groupID + ", stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            ReportManager.getInstance().report(groupID, stringMap, floatMap);
        } catch (Throwable th) {
            Logger.log(TAG, th);
        }
    }

    public void report_plane_type(int y_plane_type, int uv_plane_type){
        Map<String, String> strMap = toStringMap("camera_plane_type");
        Map<String, Float> fltMap = toFloatMap();
        // Fixed zero error codes keep the same float fields as open and close reports.
        fltMap.put("errorCode", 0f);
        fltMap.put("errorSubCode", 0f);
        fltMap.put("y_plane_type", (float)y_plane_type);
        fltMap.put("uv_plane_type", (float)uv_plane_type);

        try {
            Logger.log(TAG, "reportOpenClose " + groupID + ", stringMap: " + strMap.toString() + " ,floatMap: " + fltMap.toString());
            ReportManager.getInstance().report(groupID, strMap, fltMap);
        } catch (Throwable th) {
            Logger.log(TAG, th);
        }
    }

    public void report_all_fps(float capture_fps, float render_fps){
        Map<String, String> strMap = toStringMap("camera_fps_stats");
        Map<String, Float> fltMap = toFloatMap();
        fltMap.put("errorCode", 0f);
        fltMap.put("errorSubCode", 0f);
        fltMap.put("capture_fps", capture_fps);
        fltMap.put("render_fps", render_fps);

        try {
            Logger.log(TAG, "reportOpenClose " + groupID + ", stringMap: " + strMap.toString() + " ,floatMap: " + fltMap.toString());
            ReportManager.getInstance().report(groupID, strMap, fltMap);
        } catch (Throwable th) {
            Logger.log(TAG, th);
        }
    }
    //[end] for report data

    private void statistics(String type) {
        //需要屏蔽功能的情况在此处过滤
        //---start---
        if(type == "camera_plane_type"){
            return;
        }
        //---end---
        mMapLock.lock();
        // Stamps when this event happened, so getStatistics can later pair it with its start
        // event.
        mEventCostMap.put(type, SystemClock.elapsedRealtime());
        Logger.log(TAG, "statistics: " + mEventCostMap.toString());
        mMapLock.unlock();
    }

    private long getStatistics(String type) {
        //需要屏蔽功能的情况在此处过滤
        //---start---
        if(type == "camera_plane_type"){
            return 0;
        }
        //---end---
        long cost = 0;
        try {
            mMapLock.lock();
            // A missing timestamp stays 0, so the result is a true duration only if both ends were
            // recorded. For example, open_camera_start at 1000 and open_camera_end at 1350 give
            // 350, without the start it returns 1350, and a type not in the switch returns 0.
            long startKey = 0;
            long endKey = 0;
            switch (type){          //目前有3种情况
                case "open_camera_end":
                    if(mEventCostMap.containsKey("open_camera_start")){
                        startKey = mEventCostMap.get("open_camera_start");
                    }
                    if(mEventCostMap.containsKey("open_camera_end")){
                        endKey = mEventCostMap.get("open_camera_end");
                    }
                    break;
                case "close_camera_end":
                    if(mEventCostMap.containsKey("close_camera_start")){
                        startKey = mEventCostMap.get("close_camera_start");
                    }
                    if(mEventCostMap.containsKey("close_camera_end")){
                        endKey = mEventCostMap.get("close_camera_end");
                    }
                    break;
                // Measures from the same close_camera_start as close_camera_end, but to the
                // separate close_camera_real_end mark.
                case "close_camera_real_end":
                    if(mEventCostMap.containsKey("close_camera_start")){
                        startKey = mEventCostMap.get("close_camera_start");
                    }
                    if(mEventCostMap.containsKey("close_camera_real_end")){
                        endKey = mEventCostMap.get("close_camera_real_end");
                    }
                    break;
            }
            cost = endKey - startKey;
        } finally {
            // Releasing in finally frees the lock even if reading or unboxing a map value throws.
            mMapLock.unlock();
        }
        return cost;
    }
}
