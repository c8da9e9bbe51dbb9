/*
 * Records the first fragment route type and the first service type passed in, plus, when
 * sLogStackTrace is on, a Throwable holding the call stack at that moment.
 */
package com.valdanor.router;

import java.util.ArrayList;
import java.util.List;

public class ClassHub {
    public static boolean sLogStackTrace;
    public static String sFirstServiceType;
    public static String sFirstFragmentType;
    public static Throwable sFirstServiceThrowable;
    public static Throwable sFirstFragmentThrowable;

    /**
     * Returns a new empty list on each call.
     */
    public static List<String> getPreloadClass() {
        return new ArrayList<>(0);
    }

    /**
     * Only the first call is kept; later calls return at once. Set sLogStackTrace before that
     * call, or no Throwable is captured.
     */
    static void callFragment(String routeType) {
        if (sFirstFragmentType != null) {
            return;
        }
        sFirstFragmentType = routeType;
        if (sLogStackTrace) {
            sFirstFragmentThrowable = new Throwable();
        }
    }

    static void callService(String serviceType) {
        if (sFirstServiceType != null) {
            return;
        }
        sFirstServiceType = serviceType;
        if (sLogStackTrace) {
            sFirstServiceThrowable = new Throwable();
        }
    }

}
