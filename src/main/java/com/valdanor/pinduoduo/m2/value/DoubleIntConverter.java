/*
 * Converts a double to an int by keeping the low 32 bits of its truncated integer part. When a
 * plain cast would saturate, it rebuilds the value from the IEEE 754 sign, exponent and
 * significand fields.
 */
package com.valdanor.pinduoduo.m2.value;

public final class DoubleIntConverter {

    // Truncates to a 32-bit int with wraparound, as JavaScript's ToInt32 does.
    public static int toExactInt(double d) {
        int i = (int) d;
        if (i == d) {
            return i;
        }
        long bits = Double.doubleToLongBits(d);
        int exp = getExponent(bits);
        // NaN and infinity land here as well, since their all-ones exponent gives exp 972. An exp
        // of -53 or lower means the magnitude is under 1.
        if (exp <= -53 || exp > Integer.SIZE - 1) {
            return 0;
        } else {
            long sig = getSignificand(bits);
            // Example: 4294967301.0 casts to 2147483647, so it reaches this line and yields 5.
            return getSign(bits) * ((int) (exp < 0 ? sig >> -exp : sig << exp));
        }
    }

    private static int getExponent(long bits) {
        if (isZeroExponent(bits)) {
            return 1 - 1023 - 52;
        }
        return (int) ((bits & 0x7ff0000000000000L) >> 52) - 1023 - 52;
    }

    private static long getSignificand(long bits) {
        long sig = bits & 0x000fffffffffffffL;
        return isZeroExponent(bits) ? sig : sig + 0x0010000000000000L;
    }

    private static boolean isZeroExponent(long bits) {
        return (bits & 0x7ff0000000000000L) == 0L;
    }

    private static int getSign(long bits) {
        return (bits & 0x8000000000000000L) == 0L ? 1 : -1;
    }
}
