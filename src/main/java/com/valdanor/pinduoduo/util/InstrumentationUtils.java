/*
 * Describes the Instrumentation installed on the current ActivityThread as a chain of class names,
 * unwrapping one level of WrappedInstrumentation.
 */
package com.valdanor.pinduoduo.util;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;

public class InstrumentationUtils {

    public static String getInstrumentationChain() {
        try {
            ActivityThread activityThread = PddActivityThread.currentActivityThread();
            if (activityThread != null) {
                Instrumentation currentInstrumentation = activityThread.getInstrumentation();
                // For example, a wrapper around the platform class yields "<wrapper
                // class>;android.app.Instrumentation". A delegate that is itself a wrapper is not
                // unwrapped further.
                StringBuilder chain = new StringBuilder(currentInstrumentation.getClass().getName());

                if (currentInstrumentation instanceof WrappedInstrumentation) {
                    Instrumentation innerInstrument = ((WrappedInstrumentation) currentInstrumentation).getDelegate();
                    if (innerInstrument != null) {
                        chain.append(";").append(innerInstrument.getClass().getName());
                    }
                }

                return chain.toString();
            } else {
                Logger.e("InstrumentationUtils", "activityThread is null");
            }

        } catch (Throwable throwable) {
            // Any failure, including a null Instrumentation, is logged and ends in a null return,
            // as does a missing ActivityThread.
            Logger.e("InstrumentationUtils", "getInstrumentationChain %s", throwable);
        }
        return null;
    }

    public interface WrappedInstrumentation {
        Instrumentation getDelegate();
    }
}
