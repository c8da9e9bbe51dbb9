/*
 * Collects the preview frame-rate ranges a camera supports and chooses one for a requested fps.
 * Either loader clears the list, fills it from Camera1 parameters or Camera2 characteristics, and
 * sorts it. The find methods and getFirstFps therefore depend on a loader having run first and see
 * its sorted order. Each range is a Resolution whose width is the lower bound and height the upper
 * bound, both in fps times 1000.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.util.Range;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FpsCalculator {

    /**
     * Shared by all methods; it is empty until a loader succeeds and is emptied again at the start
     * of each load.
     */
    private List<Resolution> supportedRanges = new ArrayList<>();

    /**
     * Both thresholds are compared with range bounds in the same times-1000 units, so the defaults
     * 15000 and 10000 line up with bounds of 15 and 10 fps.
     */
    private int fpsRangeMinThresh = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.fps_range_min_thresh", "15000"),
            15000);
    private int fpsRangeFloor = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.fps_range_min_thresh_floor", "10000"),
            10000);

    public void loadLegacyRanges(Camera.Parameters parameter){
        // Clearing first means a null parameter or an empty list leaves no ranges. An exception
        // midway keeps the ranges added so far, unsorted.
        supportedRanges.clear();
        if (parameter == null) {
            return;
        }
        try{
            List<int[]> ranges = parameter.getSupportedPreviewFpsRange();
            if (ranges == null || ranges.isEmpty()) {
                return;
            }

            for (int[] item : ranges) {
                // Entries with fewer than two values are skipped.
                if (item.length >= 2) {
                    Resolution range = new Resolution(NullSafeOps.getInt(item, 0), NullSafeOps.getInt(item, 1));
                    Logger.i("CameraFpsCalculator","camera 1 supported range " +  range);
                    supportedRanges.add(range);
                }
            }
            Collections.sort(supportedRanges);
        } catch (Exception e){
            Logger.e("CameraFpsCalculator","init error: "+Log.getStackTraceString(e));
        }
    }

    public void loadCamera2Ranges(CameraCharacteristics cameras){
        supportedRanges.clear();
        if (cameras == null) {
            return;
        }
        try {
            Range<Integer> ranges[] = cameras.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges != null) {
                for (Range<Integer> item : ranges) {
                    // Camera2 reports whole fps, so bounds are scaled by 1000 to match the Camera1
                    // units; a range of 15 to 30 becomes 15000 to 30000.
                    Resolution range = new Resolution(item.getLower() * 1000, item.getUpper() * 1000);
                    Logger.i("CameraFpsCalculator","camera 2 supported range "+ range);
                    supportedRanges.add(range);
                }
            }
            Collections.sort(supportedRanges);
        } catch (Exception e){
            Logger.e("CameraFpsCalculator","init error: "+Log.getStackTraceString(e));
        }
    }

    public Resolution findMatchingRange(int fps){
        // 优先查找固定帧率区间，[fps, fps]
        Iterator<Resolution> iter = NullSafeOps.iterator(supportedRanges);
        while (iter.hasNext()) {
            Resolution range = iter.next();
            // First pass wants a fixed rate: for fps 30, only a range with both bounds at 30000
            // matches.
            if (range.getHeight() == fps * 1000 && range.getHeight() == range.getWidth()) {
                Logger.i("CameraFpsCalculator","getMatchestFpsRange find matchest fps: "+range.getHeight());
                return range;
            }
        }
        // 查找上限等于fps的第一个区间：[min, fps]
        Iterator<Resolution> iters = NullSafeOps.iterator(supportedRanges);
        while (iters.hasNext()) {
            Resolution range = iters.next();
            // Second pass accepts any lower bound and takes the first range, in sorted order,
            // whose upper bound is fps*1000.
            if (range.getHeight() == fps * 1000) {
                Logger.i("CameraFpsCalculator","getMatchestFpsRange find fps: "+range.getHeight());
                return range;
            }
        }
        // default min range
        if (!supportedRanges.isEmpty()) {
            return NullSafeOps.get(supportedRanges, 0);
       }

        return null;

    }

    public Resolution findFallbackRange(int fps){
        // 查找上限为fps、下限不超过fpsRangeMinThresh的区间，[min, fps]
        Iterator<Resolution> iters = NullSafeOps.iterator(supportedRanges);
        // -1 marks no match yet, so the first range with the right upper bound is taken whatever
        // its lower bound.
        int minleft = -1;
        while (iters.hasNext()) {
            Resolution range = iters.next();
            // A later match replaces minleft only if its lower bound is no higher and is above
            // fpsRangeFloor. Example for fps 30 with lower bounds 24000, 15000, 8000 in that
            // order: minleft becomes 24000, then 15000, and 8000 is rejected because it is not
            // above 10000.
            if (range.getHeight() == fps * 1000 &&
                    (minleft == -1 || (minleft >= range.getWidth() && range.getWidth() > fpsRangeFloor))) {
                minleft = range.getWidth();
            }
        }
        // The range is returned only when minleft is positive and at most fpsRangeMinThresh. In
        // the example, 15000 passes and yields a new 15000 to 30000 range, while a lone 24000
        // gives null.
        if (minleft > 0 && minleft <= fpsRangeMinThresh) {
            return new Resolution(minleft, fps * 1000);
        }
        return null;
    }

    public int getFirstFps(){
        if (!supportedRanges.isEmpty()) {
            Resolution range = NullSafeOps.get(supportedRanges, 0);
            if(range != null){
                // Upper bound of the first sorted range, in times-1000 units; -1 means no usable
                // range is loaded.
                return range.getHeight();
            }
        }
        return -1;
    }

}
