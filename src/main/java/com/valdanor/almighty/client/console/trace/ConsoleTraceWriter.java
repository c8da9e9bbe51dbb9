/*
 * On construction, resolves the trace file and, if one was found, hands it to
 * SensitiveApiGuard.deleteFile.
 */
package com.valdanor.almighty.client.console.trace;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;

public class ConsoleTraceWriter {
    /**
     * Field initializers run before the constructor body, so traceFile is already set when
     * initTraceFile reads it.
     */
    private final File traceFile = ConsoleTraceConstants.getTraceLogFile();

    public ConsoleTraceWriter() {
        initTraceFile();
    }

    private void initTraceFile() {
        File f;
        if ((f = traceFile) != null) {
            SensitiveApiGuard.deleteFile(f);
        }
    }
}
