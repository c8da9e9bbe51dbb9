package com.valdanor.almighty.client.flags;

/**
 * This class suppose to do nothing. It is just... always be enabled.
 */
public class AlwaysEnabledFor {
    /**
     * The argument is ignored; the result is true even when v is false.
     */
    public static boolean check(boolean v) {
        return true;
    }
}
