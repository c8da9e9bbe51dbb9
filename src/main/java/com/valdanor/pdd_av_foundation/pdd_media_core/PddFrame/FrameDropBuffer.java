/*
 * Keeps a short run of frames spread evenly in time. Once a fourth live frame arrives, the frame
 * whose removal leaves the smallest gap is dropped and handed to the listener. frames and
 * timeDeltas share positions, and a dropped frame leaves a null slot so positions stay stable.
 * frameIndices holds the live positions in ascending order, and pollFrame takes from the head and
 * shifts those positions to match.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.Iterator;

public class FrameDropBuffer implements FrameBuffer2 {

    private FrameReleaseListener listener;
    private ArrayList<VideoFrame> frames = new ArrayList<>();
    private ArrayList<Integer> frameIndices = new ArrayList<>();
    /**
     * Per slot, the nanoseconds since the previously added frame.
     */
    private ArrayList<Long> timeDeltas = new ArrayList<>();

    /**
     * 0 means there is no previous frame, so the next delta is 0; a frame stamped 0 has the same
     * effect.
     */
    long lastTimestamp = 0;

    /**
     * The strict < keeps the earliest of equal costs. Example: timestamps 10, 20, 40, 45 give
     * deltas 0, 10, 20, 5 and costs 10, 30, 25, 5, so the frame at 45 is dropped.
     */
    private boolean dropLowestCostFrame() {
        int dropIndex = -1;
        long lowestCost = -1L;
        Iterator iter = NullSafeOps.safeArrayListIterator(frameIndices);
        while (iter.hasNext()) {
            Integer index = (Integer) iter.next();
            long cost = getGapCost(UnboxGuard.unboxInteger(index));
            if (lowestCost == -1 || cost < lowestCost) {
                dropIndex = UnboxGuard.unboxInteger(index);
                lowestCost = cost;
            }
        }
        if (dropIndex != -1) {
            if (listener != null) {
                listener.onFrameReleased(NullSafeOps.safeArrayListGet(frames, dropIndex));
            }
            // Nulled rather than removed, so the stored positions stay valid.
            frames.set(dropIndex, null);
            // Boxed so the value is removed, not the element at that position.
            frameIndices.remove(Integer.valueOf(dropIndex));
            return true;
        }
        return false;
    }

    // Returns the merged time gap that dropping the frame at the given index would leave.
    private long getGapCost(int index) {
        long cost = UnboxGuard.unboxLong(NullSafeOps.safeArrayListGet(timeDeltas, index));
        int size = NullSafeOps.safeArrayListSize(frames);

        int scanIndex =index - 1;
        while (scanIndex >= 0 && NullSafeOps.safeArrayListGet(frames, scanIndex) == null && scanIndex < NullSafeOps.safeArrayListSize(timeDeltas)) {
            cost += UnboxGuard.unboxLong(NullSafeOps.safeArrayListGet(timeDeltas, scanIndex));
            scanIndex--;
        }

        scanIndex = index + 1;
        // Each next delta is added before the null test, so the scan ends once it reaches the next
        // live frame; the newest frame counts only its backward gap.
        while (scanIndex < size && scanIndex < NullSafeOps.safeArrayListSize(timeDeltas)) {
            cost += UnboxGuard.unboxLong(NullSafeOps.safeArrayListGet(timeDeltas, scanIndex));
            if (NullSafeOps.safeArrayListGet(frames, scanIndex) != null) {
                break;
            }
            scanIndex++;
        }
        return cost;
    }

    @Override
    public void setListener(FrameReleaseListener call) {
        this.listener = call;
    }

    @Override
    public void addFrame(VideoFrame frame) {
        this.frames.add(frame);
        long cost = this.lastTimestamp == 0 ? 0 : frame.timestampNanos - this.lastTimestamp;
        this.timeDeltas.add(cost);
        this.lastTimestamp = frame.timestampNanos;
        this.frameIndices.add(NullSafeOps.safeArrayListSize(this.frames) - 1);

        if (NullSafeOps.safeArrayListSize(frameIndices) > 3) {
            dropLowestCostFrame();
        }
    }

    @Override
    public VideoFrame pollFrame() {
        VideoFrame result = null;
        int dropCount = 0;
        Iterator iter = NullSafeOps.safeArrayListIterator(this.frames);
        Iterator iterTD = NullSafeOps.safeArrayListIterator(timeDeltas);
        while (iter.hasNext()) {
            result = (VideoFrame) iter.next();
            iter.remove();
            iterTD.next();
            iterTD.remove();
            ++dropCount;
            if (result != null) {
                this.frameIndices.remove(0);
                break;
            }
        }

        int remainIndex;
        // Example: frames [null, A, B] with indices [1, 2] return A after removing 2 slots, which
        // leaves indices [0].
        for (int i = 0, size = NullSafeOps.safeArrayListSize(this.frameIndices); i < size; ++i) {
            remainIndex = UnboxGuard.unboxInteger(NullSafeOps.safeArrayListGet(this.frameIndices, i)) - dropCount;
            this.frameIndices.set(i, remainIndex);
        }

        return result;
    }

    @Override
    public int size() {
        return NullSafeOps.safeArrayListSize(this.frames);
    }

    @Override
    public void clear() {
        // The list is swapped out before notifying, so a listener that touches this buffer sees it
        // empty.
        ArrayList<VideoFrame> tempFrames = this.frames;
        this.frames = new ArrayList<>();
        this.frameIndices.clear();
        this.timeDeltas.clear();
        this.lastTimestamp = 0;
        Iterator iter = NullSafeOps.safeArrayListIterator(tempFrames);
        while (iter.hasNext()) {
            VideoFrame frame = (VideoFrame) iter.next();
            if (frame != null) {
                if (listener != null) {
                    listener.onFrameReleased(frame);
                }
            }
        }
    }
}
