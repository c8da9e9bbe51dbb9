/*
 * Holds a style sheet parsed from JSON and hands out one StyleState per sheet entry, built ahead
 * of time or on demand. create parses the JSON, sizes the slot array to the sheet length and
 * passes a full parsing pass to the host's runCompute before returning the manager. getStyle and
 * that pass share the styles array, locking on it, and the first StyleState stored for an index
 * wins, so both paths return the same object.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.FrameHelper;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.HashMap;
import java.util.Map;

public class ClassStyleManager {
    private final StyleState[] styles;
    private final JsValue sheet;
    final LegoContext context;

    private ClassStyleManager(StyleState[] styles, JsValue sheet, LegoContext context) {
        this.styles = styles;
        this.sheet = sheet;
        this.context = context;
    }

    public static ClassStyleManager create(String styleRawJson, LegoContext context) {
        JsValue sheet = FrameHelper.parse(styleRawJson);

        StyleState[] styles = new StyleState[sheet.arraySize];

        ClassStyleManager manager = new ClassStyleManager(styles, sheet, context);

        LegoDependency.getHost().runCompute("LegoClassStyleManager", () -> ClassStyleManager.parseAllStyles(sheet, manager));

        return manager;
    }

    static Map<String, StyleState> styleCache = new HashMap<>();

    private static StyleState createStyle(JsValue value, LegoContext context) {
        StyleState state = new StyleState(context, true);

        state.applyScriptValue(value, context);

        return state;
    }


    private StyleState parseStyle(int index) {
        JsValue node = (JsValue) sheet.arrayPart[index];

        StyleState state = createStyle(node, context);
        // The StyleState is built before taking the lock, so the lock covers only the slot check
        // and store; a state built in vain is discarded.
        synchronized (styles) {
            // Another thread may already have stored a style for this index.
            StyleState realState = styles[index];
            if (realState != null) {
                return realState;
            }

            styles[index] = state;
        }

        return state;
    }

    private static void parseAllStyles(JsValue sheet, ClassStyleManager manager) {

        long startTime = System.currentTimeMillis();

        PLog.i("LegoClassStyleManager", "parser start, size=" + sheet.arraySize);

        for (int i = 0; i < sheet.arraySize; i++) {
            manager.parseStyle(i);
        }

        PLog.i("LegoClassStyleManager", "parser end, cost " + (System.currentTimeMillis() - startTime));
    }

    public StyleState getStyle(int index) {
        synchronized (styles) {
            // An index outside 0 to arraySize-1 throws ArrayIndexOutOfBoundsException here.
            StyleState style = styles[index];
            if (style != null) return style;
        }
        return parseStyle(index);
    }
}
