package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the m2 VM's template compiler and frame loader (the engine piece that turns a
 * template's encoded frame data into bytecode, and loads module frames on demand). The engine
 * itself is not part of this project: every member that would compile or load a template throws
 * {@link UnsupportedOperationException}, which the callers' error paths catch or pass on as a
 * failed load. The plain helpers (parseInt, fromString) do their plain work.
 */
public final class FrameHelper {

    private FrameHelper() {
    }

    /**
     * A compiled chunk: its engines (bytecode per function, the first is the top-level code), the
     * number of module slots, and where it sits among the context's frames.
     */
    public static class Source {
        public String name = "";
        public String chunkId = "";
        public int depth;
        public int slotCount;
        public int frameIndex;
        public RegExpEngine[] engines = new RegExpEngine[0];
    }

    private static UnsupportedOperationException notAvailable(String what) {
        return new UnsupportedOperationException("m2 template compiler not available: " + what);
    }

    public static Source compile(String template, ExpressionContext context, String chunkId) {
        throw notAvailable("compile " + chunkId);
    }

    public static Source createFrame(String name, ExpressionContext context, String type) {
        throw notAvailable("frame " + name);
    }

    public static void ensureFrameInit(Source source, int index, ExpressionContext context) {
        throw notAvailable("module slot " + index);
    }

    public static void prepareCompile(RegExpEngine engine, char[] pattern, int cursor, int matchStart) {
        throw notAvailable("function body");
    }

    public static void finishCompile(RegExpEngine engine, char[] pattern, int matchEnd, int captureCount, boolean release) {
        throw notAvailable("function body");
    }

    /**
     * The m1 expression parser (templates starting with "("), part of the same engine.
     */
    public static Parser.Node parseExpression(String template) {
        throw notAvailable("expression template");
    }

    public static JsValue parse(String data) {
        throw notAvailable("data");
    }

    public static Object parseFrameData(String data, int offset, String chunkId) {
        throw notAvailable("frame data " + chunkId);
    }

    public static void executeFrame(Object frame, int index, boolean release, boolean trace) {
        throw notAvailable("frame");
    }

    /**
     * Decimal value of the characters, with an optional leading minus sign.
     */
    public static int parseInt(char[] chars) {
        return Integer.parseInt(new String(chars).trim());
    }

    /**
     * Splits a space separated library list into groups of four (id, name, path, version); an
     * incomplete trailing group is dropped.
     */
    public static Object[] fromString(String config) {
        List<Object> out = new ArrayList<>();
        String[] tokens = config == null ? new String[0] : config.trim().split("\\s+");
        for (int i = 0; i + 3 < tokens.length; i += 4) {
            out.add(Integer.parseInt(tokens[i]));
            out.add(tokens[i + 1]);
            out.add(tokens[i + 2]);
            out.add(Integer.parseInt(tokens[i + 3]));
        }
        return out.toArray();
    }
}
