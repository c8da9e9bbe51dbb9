/*
 * Holds per-function state as plain public fields around a final source reference.
 * ScriptContext.FunctionTemplate keeps one instance in its code field and a list of MatchSlot in
 * its handlers, and CompileFrame keeps MatchSlot lists as open upvalues. compiled starts false,
 * and weakRefs is a single static set shared by all instances.
 */
package com.valdanor.pinduoduo.m2.value;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class RegExpEngine {
    public final FrameHelper.Source source;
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
    public int[] capturedOffsets;
    public JsValue[] constants;
    public IntRange[] transitions;
    public int[] startState;
    public boolean compiled;
    public int functionId;
    public int frameSize;
    public int paramCount;
    public int captureCount;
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

    public RegExpEngine(FrameHelper.Source source) {
        this.source = source;
    }

    public static class MatchSlot {
        public JsValue value;
        public int position;
    }
}
