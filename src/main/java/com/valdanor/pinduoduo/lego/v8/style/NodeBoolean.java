package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.m2.value.JsValue;

public class NodeBoolean {

    public static Boolean toBoolean(Parser.Node value) {
        // type 1 holds a boolean, anything else is read as an int flag
        if (value.type == Parser.Node.TYPE_BOOLEAN) {

            return value.boolValue;
        }
        return value.toInt() == 1;
    }

    /**
     * A JsValue of type 1 carries its own boolean; any other type counts as true only when its
     * int value is exactly 1.
     */
    public static Boolean toBoolean(JsValue value) {
        if (value.type == 1) {

            return value.boolValue;
        }
        return value.toInt() == 1;
    }
}
