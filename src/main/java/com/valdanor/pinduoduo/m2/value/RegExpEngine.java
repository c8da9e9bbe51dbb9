package com.valdanor.pinduoduo.m2.value;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class RegExpEngine {
    public final FrameHelper.Input source;
    public char[] pattern;
    public int cursor;
    public int flagCount;
    public int groupCount;
    public int matchStart;
    public int matchEnd;
    public int maxGroup;
    public int loopCount;
    public int nodeCount;
    public int[] groupStarts;
    public int[] groupEnds;
    public JsValue[] constants;
    public IntRange[] transitions;
    public int[] stateTable;
    public boolean compiled;
    public int stateCount;
    public int startState;
    public int endState;
    public int captureCount;
    /**
     * Static and shared by all engines. The weak references let MatchSlot objects be collected
     * while still listed.
     */
    public static Set<WeakReference<MatchSlot>> weakRefs = new HashSet<>();

    {
        compiled = false;
    }

    public static class IntRange {
        int start;
        int end;

        public IntRange(int startValue, int endValue) {
            start = startValue;
            end = endValue;
        }
    }

    public RegExpEngine(FrameHelper.Input source) {
        this.source = source;
    }

    public static class MatchSlot {
        public JsValue value;
        public int position;
    }
}
