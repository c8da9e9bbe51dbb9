/*
 * Sends error reports to one shared ErrorReporter that is created on first use. It is an instance
 * of the class named by errorReporterClass on EventHub's handler, or a StubFactory stub when no
 * class is set or creating one fails.
 */
package com.valdanor.pinduoduo.event.error;

import com.valdanor.pinduoduo.event.EventHub;
import com.valdanor.pinduoduo.event.stub.StubFactory;

import java.util.Map;

public class ErrorReports {

    /**
     * Volatile, so the unlocked check in getDelegate sees a fully built instance. Once set, it is
     * never replaced.
     */
    private static volatile ErrorReporter delegate;

    public static void report(int code, Map<String, String> attributes) {
        getDelegate().report(code, attributes);
    }

    private static ErrorReporter getDelegate() {
        if (delegate != null) {
            return delegate;
        }
        synchronized (ErrorReports.class) {
            if (delegate == null) {
                Class<? extends ErrorReporter> delegateClass = EventHub.getHandler().errorReporterClass;
                if (delegateClass != null) {
                    try {
                        // This needs an accessible no-arg constructor. Any failure is printed and
                        // leads to the stub below.
                        delegate = delegateClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (delegate == null) {
                    delegate = StubFactory.createStub(ErrorReporter.class);
                }
            }
        }
        return delegate;
    }
}
