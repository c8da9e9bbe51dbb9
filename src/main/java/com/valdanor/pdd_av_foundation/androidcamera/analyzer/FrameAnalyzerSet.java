/*
 * Tracks dropped frames for three pipeline stages, detect, render and gl, and each stage has its
 * own DropFrameAnalyzer. Callers report a frame entering a stage with onFrameIn and leaving it
 * with onFrameOut, both identified by timestamp. collectStats matches the two timestamp lists,
 * counts entries that never came out, records runs of consecutive drops and the widest gap between
 * outputs, and returns them under a key prefix while clearing the counters. collectAll merges the
 * three maps, and resetAll also empties the queues.
 */
package com.valdanor.pdd_av_foundation.androidcamera.analyzer;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FrameAnalyzerSet {
    /**
     * The analyzers are inner instances bound to this set. Each one locks only itself, so
     * collectAll reads the three at slightly different moments.
     */
    private FrameAnalyzer detectStats = new DropFrameAnalyzer();
    private FrameAnalyzer renderStats = new DropFrameAnalyzer();
    private FrameAnalyzer glStats = new DropFrameAnalyzer();

    public FrameAnalyzer getDetectStats() {
        return detectStats;
    }

    public FrameAnalyzer getRenderStats() {
        return renderStats;
    }

    public FrameAnalyzer getGlStats() {
        return glStats;
    }

    public void resetAll() {
        detectStats.reset();
        renderStats.reset();
        glStats.reset();
    }

    /**
     * 统计数据，并重置计数器
     */
    public Map<String, Float> collectAll() {
        // Calling collectAll twice with no new outputs in between gives all-zero values the second
        // time. The prefix keeps keys distinct, e.g. detect_in_frame_count versus
        // g_in_frame_count, and keys appear in detect, render, gl order.
        Map<String, Float> detect = detectStats.collectStats("detect_");
        Map<String, Float> render = renderStats.collectStats("render_");
        Map<String, Float> gl = glStats.collectStats("g_");
        Map<String, Float> result = new LinkedHashMap<>();
        for (String key : detect.keySet()) {
            SafeCalls.put(result, key, (Float) SafeCalls.get(detect, key));
        }
        for (String key : render.keySet()) {
            SafeCalls.put(result, key, (Float) SafeCalls.get(render, key));
        }
        for (String key : gl.keySet()) {
            SafeCalls.put(result, key, (Float) SafeCalls.get(gl, key));
        }
        return result;
    }

    /**
     * 丢帧统计
     */
    public class DropFrameAnalyzer extends FrameAnalyzer {
        /**
         * Holds the timestamps passed to onFrameIn, while onFrameOut timestamps go to
         * inTimestamps. The matching in analyzeQueues relies on both arriving in ascending order.
         */
        private ArrayList<Long> outTimestamps = new ArrayList<>(); // 输出的时间戳
        private ArrayList<Long> inTimestamps = new ArrayList<>(); // 输入的时间戳
        /**
         * Timestamp of the latest matched output, which is the start point of the gap measured
         * when a drop run ends.
         */
        private long lastOutTimestamp; // 上一次有效的输入时间戳

        @Override
        public synchronized void reset() {
            lastOutTimestamp = 0;
            outTimestamps.clear();
            inTimestamps.clear();
            super.reset();
        }

        @Override
        public synchronized void onFrameIn(long timestamp) {
            // The base class counting is not run here, so the counters are filled only by
            // analyzeQueues. The first frame after reset seeds lastOutTimestamp.
            outTimestamps.add(timestamp);
            if (lastOutTimestamp == 0) {
                lastOutTimestamp = timestamp;
            }
        }

        @Override
        public synchronized void onFrameOut(long timestamp) {
            inTimestamps.add(timestamp);

            // 如果处理线程中途阻塞，无输出事件。超过1800帧后，清空队列
            if (SafeCalls.size(inTimestamps) > 1800) {
                // If collectStats is not called, inTimestamps keeps growing. Past 1800 entries the
                // newest output becomes a fresh baseline: entries up to it are dropped and the
                // counters cleared, so that span is never reported.
                Long currTimestamp = SafeCalls.get(inTimestamps, SafeCalls.size(inTimestamps) - 1);
                Logger.i("DropFrameAnalyzer", "No report event, clear queue. current timestamp: " + currTimestamp);
                removeUntil(outTimestamps, currTimestamp);
                inTimestamps.clear();
                lastOutTimestamp = UnboxGuard.unbox(currTimestamp);
                clearCounters();
            }
        }

        @Override
        public synchronized Map<String, Float> collectStats(String prefix) {
            analyzeQueues();
            return super.collectStats(prefix);
        }

        private void analyzeQueues() {
            // With no outputs since the last collect nothing is matched, and queued entries wait
            // for the next round.
            if (SafeCalls.size(inTimestamps) == 0) {
                return; // 无有效输入
            }
            Long lastIn = SafeCalls.get(inTimestamps, SafeCalls.size(inTimestamps) - 1); // 本次输出中最后一帧的时间戳
            int inFrameCount = SafeCalls.size(inTimestamps);
            int outFrameCount; // 计算本次输出之前的总输出帧，包含本次输入帧
            // Counts the leading entries no later than the newest output. Later entries may still
            // be in flight and are left for the next collect.
            for (outFrameCount = 0; outFrameCount < SafeCalls.size(outTimestamps) && UnboxGuard.unbox(SafeCalls.get(outTimestamps, outFrameCount)) <= UnboxGuard.unbox(lastIn); ++outFrameCount) { } // 如果输出队列的时间戳小于等于最后一次输出的时间戳，为输出帧

            // Example: entries 1,2,3,4,5 and outputs 1,4,5 give lastIn 5, inFrameCount 5,
            // pendingFrameCount 3 and dropFrameCount 2. A negative difference, from more outputs
            // than entries, is clamped to 0.
            this.inFrameCount = outFrameCount; // 更新统计值
            this.pendingFrameCount = inFrameCount;
            this.dropFrameCount = this.inFrameCount - this.pendingFrameCount; // 计算丢帧，补算统计值
            if (this.dropFrameCount < 0) {
                this.dropFrameCount = 0;
            }

            // inIndex walks the outputs and outIndex walks the entries. Continuing the example: 1
            // matches 1; output 4 then meets entry 2, so entries 2 and 3 form a run of 2 with gap
            // 4 - 1 = 3; entry 4 is consumed with it, and 5 matches 5.
            int outIndex = 0;
            int inIndex = 0;
            while (inIndex < inFrameCount) { // 只要处理完输入队列就结束循环
                // 输入和输出时间戳一致
                if (outIndex < outFrameCount && UnboxGuard.unbox(SafeCalls.get(outTimestamps, outIndex)) == UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex))) {
                    lastOutTimestamp = UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex));
                    ++inIndex;
                    ++outIndex;
                    continue;
                }

                // 输出事件晚于输入事件
                if (outIndex < outFrameCount && UnboxGuard.unbox(SafeCalls.get(outTimestamps, outIndex)) > UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex))) {
                    // An entry later than the current output leaves that output unmatched, and the
                    // output is skipped without counting a drop.
                    lastOutTimestamp = UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex));
                    ++inIndex;
                    Logger.e("DropFrameAnalyzer", "Queue out frame timestamp unexpected. ==> 不应该走到这里");
                    continue;
                }

                // 本次有输出帧，也有输入帧
                if (outIndex < outFrameCount) {
                    // 以下情况：可能出现多帧丢，如果不多帧丢，则 inTimestamp[inIndex]必定等于outTimestamps[outIndex]
                    // 处理 inTimestamp[inIndex] < outTimestamps[outIndex]
                    int dropF = 0;
                    // This branch is reached only when the current entry is earlier than the
                    // current output, so dropF ends at 1 or more.
                    while ((outIndex < outFrameCount) && UnboxGuard.unbox(SafeCalls.get(outTimestamps, outIndex)) < UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex))) { // 超找inTimestamp[inIndex]不存在于outTimestamps中的，并记录个数，即是丢帧数
                        ++outIndex;
                        ++dropF;
                    }

                    // 多帧丢记录：
                    long ptsInt = UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex)) - lastOutTimestamp; // 两次输出的时间间隔

                    // The max run and max gap change only here, so a window without drops reports
                    // 0 for both.
                    if (dropF > maxContinueDrop) { // 记录最大连续丢帧数
                        maxContinueDrop = dropF;
                    }
                    if (ptsInt > maxPtsInterval) { // 记录最大两次输出时间差值
                        maxPtsInterval = ptsInt;
                    }

                    // 统计连续丢帧直方图
                    dropF = Math.min(dropF, histogramSize);
                    // Runs of histogramSize or more share the last bucket; a run of 6 with size 4
                    // adds to dropHistogram[3].
                    if (dropF > 0) {
                        dropHistogram[dropF - 1] = SafeCalls.get(dropHistogram, dropF - 1) + 1;
                    }

                    // 输入和输出一致，多帧丢的情况可能出现连续两对不同的输入和输出一致
                    if (outIndex < outFrameCount && UnboxGuard.unbox(SafeCalls.get(outTimestamps, outIndex)) == UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex))) {
                        ++outIndex;
                    }

                    lastOutTimestamp = UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex));
                    ++inIndex;
                } else {
                    lastOutTimestamp = UnboxGuard.unbox(SafeCalls.get(inTimestamps, inIndex));
                    ++inIndex;
                    Logger.e("DropFrameAnalyzer", "No queue in frame.");
                }
            }

            // 检查exit队列，从中剔除与entry队列一致的timestamp
            removeUntil(outTimestamps, lastIn); // 移除小于等于lastIn的事件
            // Only entries later than lastIn stay queued, and every output has been consumed.
            inTimestamps.clear();
        }

        private void removeUntil(ArrayList<Long> outTimestamps,Long t) {
            Iterator iterator = SafeCalls.iterator(outTimestamps);
            while (iterator.hasNext() && UnboxGuard.unbox((Long) iterator.next()) <= UnboxGuard.unbox(t)) {
                iterator.remove();
            }
        }
    }

    /**
     * 丢帧统计基类
     */
    public class  FrameAnalyzer {
        /**
         * dropHistogram takes its length from this value when the object is built, so the two must
         * stay equal.
         */
        protected int histogramSize = 4; // 最大连续丢帧直方图的维度
        protected int pendingFrameCount; // 此值为当前输入帧数 - 丢帧数
        protected int inFrameCount; // 此值为输入帧数
        protected int dropFrameCount; // 此值为当前输出之前输入帧 - 输出之前输出帧
        protected int maxContinueDrop; // 最大连续丢帧
        protected int[] dropHistogram = new int[histogramSize]; // 连续丢帧直方图
        protected long maxPtsInterval; // 最大pts间隔

        private boolean waitingForRender;
        private long pendingTimestamp; // 上一次输入帧的时间戳
        private int continueDropCount; // 连续丢帧计数
        private long lastTimestamp; // 上一次记录的时间戳
        private long lastInterval; // last与pending的时间戳差值

        /**
         * Leaves the timestamp state and the DropFrameAnalyzer queues intact, so collecting does
         * not disturb the next interval.
         */
        protected synchronized void clearCounters() {
            pendingFrameCount = 0;
            inFrameCount = 0;
            dropFrameCount = 0;
            maxContinueDrop = 0;
            maxPtsInterval = 0;
            for (int i = 0; i < histogramSize; ++i) {
                dropHistogram[i] = 0;
            }
        }

        public synchronized void reset() {
            waitingForRender = false;
            continueDropCount = 0;
            lastInterval = 0;
            lastTimestamp = 0;
            pendingTimestamp = 0;
            clearCounters(); // 清除计数器
        }

        public synchronized void onFrameIn(long timestamp) {
            // 计数
            pendingFrameCount = ++inFrameCount - dropFrameCount;

            if (lastTimestamp == 0) {
                lastTimestamp = timestamp;
            }

            // 连续丢帧：连续丢帧包括单帧丢、多帧丢

            if (!waitingForRender) {
                if (pendingTimestamp != 0) {
                    lastTimestamp = pendingTimestamp;
                }
                // 记录上一帧
            } else {
                if (pendingTimestamp != 0) {
                    waitingForRender = false;

                    long interval = pendingTimestamp - lastTimestamp;
                    lastInterval = interval;
                    lastTimestamp = pendingTimestamp;

                    // 统计连续丢帧并记录到数组中，1表示1帧、2表示2帧，达到histogramSize及以上归为一类
                    if (continueDropCount > maxContinueDrop) {
                        maxContinueDrop = continueDropCount;
                    }
                    if (interval > maxPtsInterval) {
                        maxPtsInterval = interval;
                    }

                    int continuedDrop = Math.min(continueDropCount, histogramSize);
                    if (continuedDrop > 0) {
                        dropHistogram[continuedDrop - 1] = SafeCalls.get(dropHistogram, continuedDrop - 1) + 1;
                    }
                    lastInterval = 0;
                    continueDropCount = 0;
                } else { // 首次设置
                    long interval = timestamp - lastTimestamp;
                    lastInterval = interval;

                    if (continueDropCount > maxContinueDrop) {
                        maxContinueDrop = continueDropCount;
                    }
                    if (interval > maxPtsInterval) {
                        maxPtsInterval = interval;
                    }
                }
            }

            pendingTimestamp = timestamp; // 先记录pending，下一次输入时更新lastTimestamp
        }

        public synchronized void onFrameOut(long timestamp) {}

        public synchronized Map<String, Float> collectStats(String prefix) {
            Map<String, Float> dict = new LinkedHashMap<>();
            SafeCalls.put(dict, prefix + "in_frame_count", (float) inFrameCount);
            SafeCalls.put(dict, prefix + "drop_frame_count", (float) dropFrameCount);
            SafeCalls.put(dict, prefix + "max_continue_drop_frame", (float) maxContinueDrop);
            // The interval is divided by 1,000,000, e.g. 33,000,000 becomes 33.0.
            SafeCalls.put(dict, prefix + "max_pts_interval", (float) maxPtsInterval / 1000000.f);
            // With histogramSize 4 this writes drop_1_, drop_2_ and drop_3_frame_times plus
            // drop_eg4_frame_times, the last counting runs of four or more.
            for (int i = 1; i <= histogramSize; ++i) {
                if (i == histogramSize) {
                    SafeCalls.put(dict, prefix + "drop_eg" + i + "_frame_times", (float) SafeCalls.get(dropHistogram, i - 1));
                } else {
                    SafeCalls.put(dict, prefix + "drop_" + i + "_frame_times", (float) SafeCalls.get(dropHistogram, i - 1));
                }
            }
            clearCounters();
            return dict;
        }
    }
}
