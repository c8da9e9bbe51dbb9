/*
 * One blacklist rule, filled by Gson from JSON under the keys crash_type, crash_stack and
 * error_msg, that decides whether a defensive crash report is dropped. isMatch requires the crash
 * type and message to equal the rule's, and one of the throwable's top stack frames to equal
 * crash_stack.
 */
package com.valdanor.pinduoduo.aop_defensor.report;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;

class AopCrashEntity {

    private static final String TAG = "Aop.AopCrashEntity";

    @SerializedName("crash_type")
    private int crashType;
    @SerializedName("crash_stack")
    private String crashStack = "";
    @SerializedName("error_msg")
    private String errorMsg = "";

    /**
     * Frames are scanned while i <= 5, so up to six frames (indices 0 to 5) are compared; a rule
     * naming a deeper frame never matches.
     */
    private static final int MAX_STACK_SIZE = 5;

    private boolean isMatchStack(Throwable throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        boolean match = false;
        for (int i = 0; i < stackTrace.length && i <= MAX_STACK_SIZE; i++) {
            StackTraceElement element = stackTrace[i];
            // The compared form is the fully qualified class name, a dot and the method name, with
            // no line number, for example a.b.Foo.bar. crash_stack must be written exactly that
            // way.
            String logInfo = element.getClassName() + "." + element.getMethodName();
            if (TextUtils.equals(logInfo, crashStack)) {
                match = true;
                Logger.i(TAG, "match stack : %s", logInfo);
                break;
            }
        }
        return match;
    }

    public String getCrashStack() {
        return crashStack;
    }

    public int getCrashType() {
        return crashType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isMatch(int crashType, String errorMsg, Throwable throwable) {
        if (this.crashType != crashType) {
            return false;
        }
        if (!TextUtils.equals(errorMsg, this.errorMsg)) {
            return false;
        }
        return isMatchStack(throwable);
    }
}
