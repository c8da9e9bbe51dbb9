/*
 * Holds one thread from an ANR trace: its name, id and ordered stack frames, plus a stack key
 * taken from a leading frame. Items are filled field by field by the trace parser, or from raw
 * text by parseStack. isValid decides whether an item is kept, and getFrameLines, getDetail and
 * toString render the frames back to text.
 */
package com.valdanor.pinduoduo.apm.anr;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.protocol.StackFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CatonItem {
    private static final Set<String> systemPrefixes = new HashSet<String>(Arrays.asList(
        "android.",
        "dalvik.",
        "java.",
        "com.android.",
        "libcore.",
        "de.robv.android"));

    public String threadName;
    public String stackKey;
    public List<StackFrame> frames = new ArrayList<>();
    public long threadId;
    /** How long the thread was seen stuck and since when, in ms; 0 when the trace does not tell. */
    public long duration;
    public long startTime;

    public String getThreadName() {
        return threadName;
    }

    public String getStackKey() {
        return stackKey;
    }

    public List<StackFrame> getFrames() {
        return frames;
    }

    /**
     * Only a thread named exactly "main" counts; parseThreads uses this to put that thread first
     * in its result.
     */
    public boolean isMainThread() {
        return NullSafeOps.safeStringEquals("main", threadName);
    }

    public long getThreadId() {
        return threadId;
    }

    public long getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    /** The thread's frames as text, one per line. */
    public String getDetail() {
        List<String> lines = getFrameLines();
        return lines == null ? "" : TextUtils.join("\n", lines);
    }

    /**
     * An item needs a name and at least one frame; parseThreads keeps only items that pass this
     * check.
     */
    public boolean isValid() {
        return (NullSafeOps.safeListSize(frames) > 0) && threadName != null;
    }

    /**
     * Returns null, not an empty list, when frames is null, which is why getDetail falls back to
     * an empty string; otherwise it returns each frame's stack text in list order.
     */
    public List<String> getFrameLines() {
        if (frames == null) {
            return null;
        }
        List<String> frameList = new ArrayList<>();
        Iterator<StackFrame> iterator = NullSafeOps.safeListIterator(frames);
        while (iterator.hasNext()) {
            StackFrame stackFrame = (StackFrame) iterator.next();
            frameList.add(stackFrame.stack);
        }
        return frameList;
    }

    /**
     * Splits the trimmed text on newlines and makes one frame per non-empty line, numbering them
     * 0, 1, 2 without gaps. For example, "a\n\n  b" gives frame 0 "a" and frame 1 "  b", because
     * only the whole text is trimmed, not each line. Empty input, or input with no frames, returns
     * "" and leaves the item unchanged.
     */
    public String parseStack(String stack) {
        if (TextUtils.isEmpty(stack)) {
            return "";
        }
        List<String> list = java.util.Arrays.asList(NullSafeOps.safeStringSplit(NullSafeOps.safeStringTrim(stack), "\n"));
        String[] stackArr = (String[]) list.toArray(new String[0]);
        int size = stackArr.length;

        List<StackFrame> frames = new ArrayList<>();

        int index = 0;
        for (int i = 0; i < size; i++) {
            String current = stackArr[i];
            if (TextUtils.isEmpty(current)) {
                continue;
            }
            StackFrame frame = new StackFrame();
            frame.index = index;
            index += 1;
            frame.stack = current;
            frames.add(frame);
        }

        if (NullSafeOps.safeListSize(frames) > 0) {
            // The returned text is built before frames and stackKey are replaced, so it describes
            // the item as it was before this call.
            String threadInfo = toString();
            this.frames = frames;
            this.stackKey = NullSafeOps.safeListGet(frames, 0).stack;
            return threadInfo;
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("threadName=").append(threadName).append("\t");
        builder.append("stackKey=").append(stackKey).append("\t");
        builder.append("threadId=").append(threadId).append("\n");
        Iterator<StackFrame> iterator = NullSafeOps.safeListIterator(frames);
        while (iterator.hasNext()) {
            builder.append(((StackFrame) iterator.next()).toString()).append("\n");
        }
        return builder.toString();
    }
}
