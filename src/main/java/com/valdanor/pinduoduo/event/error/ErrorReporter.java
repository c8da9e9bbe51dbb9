/*
 * Contract for any sink that receives an error code with string attributes.
 */
package com.valdanor.pinduoduo.event.error;

import java.util.Map;

public interface ErrorReporter {
    void report(int code, Map<String, String> attributes);
}
