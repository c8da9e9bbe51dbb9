/*
 * Turns a throwable into stack trace text, and builds a small error-report map holding the current
 * call stack and the context's engine name.
 */
package xmg.mobilebase.lego.utils;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class ThrowableUtils {

    public static String getStackTrace(Throwable throwable) {
        final StringWriter result = new StringWriter();
        // try-with-resources closes the writer after the text has been read.
        try (final PrintWriter printWriter = new PrintWriter(result)) {
            throwable.printStackTrace(printWriter);
            return result.toString();
        }
    }

    public static Map<String, String> getStackTraceMap(LegoContext context) {
        Map<String, String> map = new HashMap<>();
        // A new Throwable captures the stack at this call, including this method's own frame.
        String trace = getStackTrace(new Throwable());
        // The trace is cut to at most 1900 characters.
        map.put("extra_errorMessage", trace.substring(0, Math.min(trace.length(), 1900)));
        // A null context is recorded as the string "null".
        map.put("expr_type", context != null ? context.getEngineName() : "null");
        return map;
    }
}
