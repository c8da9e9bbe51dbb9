/*
 * Null-tolerant unboxing for each boxed primitive wrapper. A non-null value is unwrapped as usual,
 * while null is reported to CrashDefensorHandler under crash type 101 and replaced by the type's
 * zero or false. All the one-line overloads below forward to one of the seven unboxX methods, so
 * changing the null policy means editing only those seven.
 */
package com.valdanor.pinduoduo.aop_defensor;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

public class UnboxGuard {
    /**
     * Pattern shared by every unboxX method: on null, a NullPointerException is created but not
     * thrown, only so that its message and stack reach reportCrash, and the method then returns
     * zero. In builds where AppBuildConfig.isPublicRelease() is false, reportCrash itself throws
     * unless a blacklist rule intercepts the report. So the zero is actually returned only in
     * public release builds or for intercepted reports.
     */
    public static short unboxShort(Short s) {
        if(s != null) {
            return s.shortValue();
        } else {
            RuntimeException runtimeException = new NullPointerException("Short unboxing throw IllegalArgumentException");
            CrashDefensorHandler.reportCrash(101, runtimeException.getMessage(), runtimeException);
            return 0;
        }
    }

    public static int unboxInteger(Integer n) {
        if(n != null) {
            return n.intValue();
        } else {
            RuntimeException runtimeException = new NullPointerException("Integer unboxing throw IllegalArgumentException");
            CrashDefensorHandler.reportCrash(101, runtimeException.getMessage(), runtimeException);
            return 0;
        }
    }

    public static long unboxLong(Long value) {
        if(value != null) {
            return value.longValue();
        } else {
            RuntimeException runtimeException = new NullPointerException("Long unboxing throw IllegalArgumentException");
            CrashDefensorHandler.reportCrash(101, runtimeException.getMessage(), runtimeException);
            return 0L;
        }
    }

    public static float unboxFloat(Float value) {
        if(value != null) {
            return value.floatValue();
        } else {
            RuntimeException runtimeException = new NullPointerException("Float unboxing throw IllegalArgumentException");
            CrashDefensorHandler.reportCrash(101, runtimeException.getMessage(), runtimeException);
            return 0.0F;
        }
    }

    public static double unboxDouble(Double value) {
        if(value != null) {
            return value.doubleValue();
        } else {
            RuntimeException runtimeException = new NullPointerException("Double unboxing throw IllegalArgumentException");
            CrashDefensorHandler.reportCrash(101, runtimeException.getMessage(), runtimeException);
            return 0.0D;
        }
    }

    public static byte unboxByte(Byte value) {
        if(value != null) {
            return value.byteValue();
        } else {
            RuntimeException runtimeException = new NullPointerException("Byte unboxing throw IllegalArgumentException");
            CrashDefensorHandler.reportCrash(101, runtimeException.getMessage(), runtimeException);
            return 0;
        }
    }

    /**
     * Null maps to false, so a caller testing a missing flag takes the negative branch.
     */
    public static boolean unboxBoolean(Boolean value) {
        if(value != null) {
            return value.booleanValue();
        } else {
            RuntimeException runtimeException = new NullPointerException("Boolean unboxing throw IllegalArgumentException");
            CrashDefensorHandler.reportCrash(101, runtimeException.getMessage(), runtimeException);
            return false;
        }
    }

    // The same unboxing under the names the callers use (SafeBoolean, SafeUnbox, SafeUnboxing ...).

    public static int unbox(Integer n) {
        return unboxInteger(n);
    }

    public static long unbox(Long value) {
        return unboxLong(value);
    }

    public static boolean unbox(Boolean value) {
        return unboxBoolean(value);
    }

    public static float unbox(Float value) {
        return unboxFloat(value);
    }

    public static double unbox(Double value) {
        return unboxDouble(value);
    }

    public static int intValue(Integer n) {
        return unboxInteger(n);
    }

    public static int unboxInt(Integer n) {
        return unboxInteger(n);
    }

    public static int toInt(Integer n) {
        return unboxInteger(n);
    }

    public static long longValue(Long value) {
        return unboxLong(value);
    }

    public static long toLong(Long value) {
        return unboxLong(value);
    }

    public static float floatValue(Float value) {
        return unboxFloat(value);
    }

    public static boolean booleanValue(Boolean value) {
        return unboxBoolean(value);
    }

    public static boolean isTrue(Boolean value) {
        return unboxBoolean(value);
    }

    public static int safeIntValue(Integer n) {
        return unboxInteger(n);
    }

    public static long safeLongValue(Long value) {
        return unboxLong(value);
    }

    public static boolean safeBooleanValue(Boolean value) {
        return unboxBoolean(value);
    }

    /**
     * For an argument statically typed Boolean, including a literal null, Java picks this overload
     * over safeUnbox(Object) because Boolean is more specific. A null passed here is therefore
     * reported, unlike in the Object overload.
     */
    public static boolean safeUnbox(Boolean value) {
        return unboxBoolean(value);
    }

    /** For values typed Object (a raw Optional's result): true only for Boolean.TRUE. */
    public static boolean safeUnbox(Object value) {
        // The instanceof test is false for null and for any non-Boolean object, and &&
        // short-circuits. Those cases return false without reaching unboxBoolean, so no crash
        // report is sent.
        return value instanceof Boolean && unboxBoolean((Boolean) value);
    }
}
