/*
 * Measures the gaps between successive sample() calls and keeps the ones that fall strictly
 * between threshold and three times threshold. reset() closes the window and hands the sampler to
 * ImageMonitor only if it kept a gap. Both methods do nothing without a monitor listener.
 */
package com.bumptech.glide.monitor;

import com.bumptech.glide.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class IntervalSampler {

    public String url;

    public String host;

    public String type;

    public int status;

    /**
     * Gaps at or below this value, or at or above three times it, are dropped; with 16, a gap of
     * 20 is kept, while 16 and 48 are not.
     */
    public long threshold;

    /**
     * Holds at most 11 gaps, because adding stops once the size exceeds 10.
     */
    public List<Long> costs;

    /**
     * Zero means no window is open, and the next sample() starts one.
     */
    public long lastSampleTime;

    public long startTime;

    public IntervalSampler(String url, String host, String type, int status, int threshold) {
        this.url = url;
        this.host = host;
        this.type = type;
        this.status = status;
        this.threshold = threshold;
        costs = new ArrayList<>();
    }

    public void sample() {
        if(!ImageMonitor.getInstance().hasListener()) {
            return;
        }

        if(lastSampleTime == 0) {
            // Gaps from the last window are cleared only here, so a listener given this sampler by
            // reset() sees them until sampling restarts.
            costs.clear();
            lastSampleTime = TimeUtil.getCurrentTime();
        } else if(lastSampleTime > 0){
            long curTime = TimeUtil.getCurrentTime();
            long lastCost = TimeUtil.getElapsedTime(curTime, lastSampleTime);
            //已收集超过10条，或耗时不在阈值与三倍阈值之间时，不计入本次统计
            if(costs.size() > 10 || lastCost <= threshold || lastCost >= threshold * 3){
                // A rejected gap still moves the reference time forward, so the next gap is
                // measured from this call.
                lastSampleTime = curTime;
                return;
            }

            costs.add(lastCost);
            lastSampleTime = curTime;
        }


    }

    public void reset(){
        if(!ImageMonitor.getInstance().hasListener()) {
            return;
        }

        // Zeroing the time makes the next sample() start a fresh window.
        lastSampleTime = 0;
        if(costs.size() == 0) {
            return;
        }

        ImageMonitor.getInstance().notifyRequestMetrics(this);
    }

}
