/*
 * Static logging helpers that forward to Logger. The one-argument forms take the tag from the
 * calling source file's name and prefix the message with the caller's method and line, read from
 * the stack of a freshly created Exception. Each capture is stored in the static exception field,
 * which _FUNC_, _LINE_ and getFileLineMethod read later, so _FILE_ or getLineMethod must run first
 * or those throw NullPointerException.
 */
package com.valdanor.pinduoduo.basekit.log;

import android.util.Log;

import com.valdanor.core.log.Logger;

/**
 * 使用 Logger
 */
@Deprecated
public class LogUtils {

    private static Exception exception;
    private static StackTraceElement traceElement;
    public static boolean isDebug = false;

    public static String _FILE_() {
        Exception current = new Exception();
        exception = current;
        // Index 0 is this method and 1 its caller, such as d(msg), so index 2 is the code that
        // called d.
        StackTraceElement element = current.getStackTrace()[2];
        return element.getFileName();
    }

    public static String _FUNC_() {
        // Index 1 of the stored stack is the method that called _FILE_ or getLineMethod.
        traceElement = exception.getStackTrace()[1];
        return traceElement.getMethodName();
    }

    public static int _LINE_() {
        traceElement = exception.getStackTrace()[1];
        return traceElement.getLineNumber();
    }

    public static void d(String msg) {
        Logger.d(_FILE_(), getLineMethod() + " " + msg);
    }

    public static void d(String tag, String msg) {
        // Concatenating with an empty string turns a null msg into the text "null" instead of
        // passing null on.
        Logger.d(tag, "" + msg);
    }

    public static void e(String msg) {
        Logger.e(_FILE_(), getLineMethod() + " " + msg);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, "" + msg);
    }

    public static void e(String tag, String msg, Throwable th) {
        // The message and the stack trace are joined with no separator.
        Logger.e(tag, msg + Log.getStackTraceString(th));
    }

    public static void e(String tag, Throwable th) {
        Logger.e(tag, "" + Log.getStackTraceString(th));
    }

    public static String getFileLineMethod() {
        traceElement = exception.getStackTrace()[2];
        return "[" + traceElement.getFileName() + " | " + traceElement.getLineNumber() + " | " + traceElement.getMethodName() + "]";
    }

    public static String getLineMethod() {
        Exception current = new Exception();
        exception = current;
        StackTraceElement element = current.getStackTrace()[2];
        return element.getMethodName() + "() [Line " + element.getLineNumber() + "] ";
    }

    public static void i(String msg) {
        Logger.i(_FILE_(), getLineMethod() + " " + msg);
    }

    public static void i(String tag, String msg) {
        Logger.i(tag, "" + msg);
    }

    public static void v(String msg) {
        Logger.v(_FILE_(), getLineMethod() + " " + msg);
    }

    public static void v(String tag, String msg) {
        Logger.v(tag, "" + msg);
    }

    public static void w(String msg) {
        Logger.w(_FILE_(), getLineMethod() + " " + msg);
    }

    public static void w(String tag, String msg) {
        Logger.w(tag, "" + msg);
    }

    public static void w(String tag, String msg, Throwable th) {
        Logger.w(tag, msg + Log.getStackTraceString(th));
    }

    public static void w(String tag, Throwable th) {
        Logger.w(tag, "" + Log.getStackTraceString(th));
    }
}
