/*
 * Lets scripts build strings with a java.lang.StringBuilder held as userdata. createBuilder makes
 * one, insert5, delete5 and append4 edit it in place, and each pushes the same builder back so
 * calls can chain. getString pushes the builder's current text as a string. Every function that
 * edits or reads pushes undefined, and changes nothing, when argument 0 is not a StringBuilder.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

/**
 * StringBuilder 相关的 Lua 函数
 */
public class StringBuilderFunctions {

    /**
     * 创建 StringBuilder，有参数时以第一个参数作为初始容量
     */
    public static void createBuilder(ExpressionContext context, LegoContext legoContext) {
        // A negative capacity makes the StringBuilder constructor throw
        // NegativeArraySizeException.
        if (OpDispatcher.getArgCount(context) > 0) {
            int capacity = OpDispatcher.getArg(0, context).toInt();
            OpDispatcher.pushUserData(new StringBuilder(capacity), context);
        } else {
            OpDispatcher.pushUserData(new StringBuilder(), context);
        }
    }

    /**
     * StringBuilder.insert(int index, String str)
     */
    public static void insert5(ExpressionContext context, LegoContext legoContext) {
        Object thisArg = OpDispatcher.getArg(0, context).payload;
        if (thisArg instanceof StringBuilder) {
            StringBuilder sb = (StringBuilder) thisArg;
            // The script passes the string before the index, so the arguments are (builder, str,
            // index); inserting "X" at 1 into "abc" gives "aXbc". An index below 0 or above the
            // length throws StringIndexOutOfBoundsException.
            String str = OpDispatcher.getArg(1, context).toString();
            int index = OpDispatcher.getArg(2, context).toInt();
            sb.insert(index, str);
            OpDispatcher.pushUserData(sb, context);
        } else {
            OpDispatcher.pushValue(JsValue.newUndefined(), context);
        }
    }

    /**
     * StringBuilder.delete(int start, int end)
     */
    public static void delete5(ExpressionContext context, LegoContext legoContext) {
        Object thisArg = OpDispatcher.getArg(0, context).payload;
        if (thisArg instanceof StringBuilder) {
            StringBuilder sb = (StringBuilder) thisArg;
            int start = OpDispatcher.getArg(1, context).toInt();
            int end = OpDispatcher.getArg(2, context).toInt();
            // An end past the length is clamped, so deleting (1, 99) from "abc" leaves "a". A
            // negative start, or a start above the end or the length, throws
            // StringIndexOutOfBoundsException.
            sb.delete(start, end);
            OpDispatcher.pushUserData(sb, context);
        } else {
            OpDispatcher.pushValue(JsValue.newUndefined(), context);
        }
    }

    /**
     * StringBuilder.append(String str)
     */
    public static void append4(ExpressionContext context, LegoContext legoContext) {
        Object thisArg = OpDispatcher.getArg(0, context).payload;
        if (thisArg instanceof StringBuilder) {
            StringBuilder sb = (StringBuilder) thisArg;
            // Any argument type is appended in its toString form.
            String str = OpDispatcher.getArg(1, context).toString();
            sb.append(str);
            OpDispatcher.pushUserData(sb, context);
        } else {
            OpDispatcher.pushValue(JsValue.newUndefined(), context);
        }
    }

    /**
     * StringBuilder.toString()
     */
    public static void getString(ExpressionContext context, LegoContext legoContext) {
        Object thisArg = OpDispatcher.getArg(0, context).payload;
        if (thisArg instanceof StringBuilder) {
            StringBuilder sb = (StringBuilder) thisArg;
            // The pushed string is a new String, so later edits to the builder do not change it.
            OpDispatcher.pushString(sb.toString(), context);
        } else {
            OpDispatcher.pushValue(JsValue.newUndefined(), context);
        }
    }
}
