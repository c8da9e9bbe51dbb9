package com.valdanor.core.log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.Stack;

@SuppressWarnings("unused")
public class L {

    private static final String delimiter = "\u0005\u0007";

    public static void d(int msgId) {
        Logger.logD("", toMsg(msgId), "0");
    }

    public static void d(int msgId, Object... arg) {
        Logger.logD("", toMsg(msgId), "0", arg);
    }

    public static void d(String tag, int msgId) {
        Logger.logD(tag, toMsg(msgId), "0");
    }

    public static void d(String tag, int msgId, Object... arg) {
        Logger.logD(tag, toMsg(msgId), "0", arg);
    }

    public static void e(int msgId) {
        Logger.logE("", toMsg(msgId), "0");
    }

    public static void e(int msgId, Object... arg) {
        Logger.logE("", toMsg(msgId), "0", arg);
    }

    public static void e(String tag, int msgId) {
        Logger.logE(tag, toMsg(msgId), "0");
    }

    public static void e(String tag, int msgId, Object... arg) {
        Logger.logE(tag, toMsg(msgId), "0", arg);
    }

    public static void i(int msgId) {
        Logger.logI("", toMsg(msgId), "0");
    }

    public static void i(int msgId, Object... arg) {
        Logger.logI("", toMsg(msgId), "0", arg);
    }
    
    public static void i(String tag, int msgId) {
        Logger.logI(tag, toMsg(msgId), "0");
    }

    public static void i(String tag, int msgId, Object... arg) {
        Logger.logI(tag, toMsg(msgId), "0", arg);
    }

    // Encodes the message id in base 62 and prefixes it with the delimiter.
    private static String toMsg(int msgId) {
        int length = encodes.length;
        Stack<Integer> stack = new Stack<>();
        while (msgId >= 0) {
            stack.push(msgId % length);
            msgId = Math.floorDiv(msgId, length);
            if (msgId == 0) {
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        while (stack.size() > 0) {
            char code = NullSafeOps.safeCharArrayGet(encodes, UnboxGuard.unboxInteger(stack.pop()));
            sb.append(code);
        }
        return delimiter + sb.toString();
    }

    public static void v(int msgId) {
        Logger.logV("", toMsg(msgId), "0");
    }

    public static void v(int msgId, Object... arg) {
        Logger.logV("", toMsg(msgId), "0", arg);
    }

    public static void v(String tag, int msgId) {
        Logger.logV(tag, toMsg(msgId), "0");
    }

    public static void v(String tag, int msgId, Object... arg) {
        Logger.logV(tag, toMsg(msgId), "0", arg);
    }

    public static void w(int msgId) {
        Logger.logW("", toMsg(msgId), "0");
    }

    public static void w(int msgId, Object... arg) {
        Logger.logW("", toMsg(msgId), "0", arg);
    }

    public static void w(String tag, int msgId) {
        Logger.logW(tag, toMsg(msgId), "0");
    }

    public static void w(String tag, int msgId, Object... arg) {
        Logger.logW(tag, toMsg(msgId), "0", arg);
    }

    private static final char[] encodes = NullSafeOps.safeStringToCharArray("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
}
