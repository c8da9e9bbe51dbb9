/*
 * Date-range filter tab built on RuralFilterItemView. setData reads configuration entities keyed
 * by their desc and sets the default range, the allowed bounds and the maximum span. It copies the
 * default range into the public startTime and endTime. isUnchanged and updateText compare those
 * public values with the defaults. getTimeSelectUrl and the getters use a fallback in place of any
 * bound that is still zero.
 */
package com.valdanor.station.rural.foundation.Filter.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;

import java.util.Iterator;
import java.util.List;

public class RuralFilterTimeView extends RuralFilterItemView {

    private List<RuralFilterStringEntity> entities;
    /**
     * Zero means unset; the getters and the calendar URL then use a fallback value.
     */
    private long maxStartTime;
    private long maxEndTime;
    /**
     * Public and first set by setData to the defaults; comparing it with currentStartTime shows
     * whether the range has changed.
     */
    public long startTime;
    public long endTime;
    /**
     * Default range read by setData; it serves as the reference point for isUnchanged and
     * updateText.
     */
    private long currentStartTime;
    private long currentEndTime;
    /**
     * Maximum span in the range picker; 0 means the fallback of 90 is used.
     */
    private long dayRange;

    public RuralFilterTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each zero value gets the same fallback the getters use; for example, dayRange 0 gives
     * max_range=90 and maxEndTime 0 gives the current time.
     */
    private String getTimeSelectUrl() {
        String webUrl = ServiceEnv.getWebBaseUrl();
        return webUrl + "/cm/calendar?" +
                "&forbidWebViewTitle=" + true +
                "&min_date=" + (maxStartTime == 0 ? "1640966400000" : maxStartTime) +
                "&max_range=" + (dayRange == 0 ? "90" : dayRange + "") +
                "&max_date=" + (maxEndTime == 0 ? TimeStamp.getRealLocalTimeV2() : maxEndTime) +
                "&end_time=" + endTime +
                "&start_time=" + startTime;
    }

    public void updateText() {
        // When the range still equals the defaults, only the default start date is shown;
        // otherwise the default start and end are joined as "MM-dd - MM-dd".
        if (currentStartTime == startTime && currentEndTime == endTime) {
            String curStart = DateTimeUtil.formatTime(currentStartTime, "MM-dd");
            String text = curStart;
            setText(text);
        } else {
            String curStart = DateTimeUtil.formatTime(currentStartTime, "MM-dd");
            String curEnd = DateTimeUtil.formatTime(currentEndTime, "MM-dd");
            String text = curStart + " - " + curEnd;
            setText(text);
        }
    }

    public boolean isUnchanged() {
        // True only when both public times still match the defaults loaded by setData.
        if (currentEndTime == endTime && currentStartTime == startTime) {
            return true;
        }
        return false;
    }

    public long getDayRange() {
        // For example, a dayRange entry of "30" returns 30, while a missing or unparsable one
        // leaves 0 and returns 90.
        if (dayRange == 0) {
            return 90;
        }
        return dayRange;
    }

    public long getMaxEndTime() {
        // When unset, the latest moment that can be picked is the current time.
        if (maxEndTime == 0) {
            return TimeStamp.getRealLocalTimeV2();
        }
        return maxEndTime;
    }

    public long getMaxStartTime() {
        if (maxStartTime == 0) {
            return 1640966400000L;
        }
        return maxStartTime;
    }

    /**
     * Entities are matched by their desc field; unparsable codes fall back to the current time,
     * except for dayRange, which falls back to 0 (the default range).
     */
    public void setData(List<RuralFilterStringEntity> items) {
        this.entities = items;
        if (items != null) {
            Iterator iterator = NullSafeOps.safeListIterator(items);
            while (iterator.hasNext()) {
                RuralFilterStringEntity entity = (RuralFilterStringEntity) iterator.next();
                // Null entries are skipped; entities with any other desc are ignored, and a later
                // entity with the same desc overwrites an earlier one.
                if (entity == null) {
                    continue;
                }
                String key = entity.getDesc();
                if (NullSafeOps.safeStringEquals("defaultStartTime", key)) {
                    // Setting both the default and the public value means the view starts out
                    // unchanged, so isUnchanged returns true.
                    currentStartTime = NumberUtils2.parseLongOrDefault(entity.getCode(), TimeStamp.getRealLocalTimeV2());
                    startTime = currentStartTime;
                    // Only the start date is shown at first, the same as the unchanged case in
                    // updateText.
                    setText(DateTimeUtil.formatTime(currentStartTime, "MM-dd"));
                } else if (NullSafeOps.safeStringEquals("defaultEndTime", key)) {
                    currentEndTime = NumberUtils2.parseLongOrDefault(entity.getCode(), TimeStamp.getRealLocalTimeV2());
                    endTime = currentEndTime;
                } else if (TextUtils.equals(key, "maxStartTime")) {
                    maxStartTime = NumberUtils2.parseLongOrDefault(entity.getCode(), TimeStamp.getRealLocalTimeV2());
                } else if (TextUtils.equals(key, "maxEndTime")) {
                    maxEndTime = NumberUtils2.parseLongOrDefault(entity.getCode(), TimeStamp.getRealLocalTimeV2());
                } else if (TextUtils.equals(key, "dayRange")) {
                    dayRange = NumberUtils2.parseLongOrDefault(entity.getCode(), 0L);
                }
            }
        }
    }
}
