package com.valdanor.pinduoduo.apm.crash.capture;

import com.valdanor.pinduoduo.apm.common.Log2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the kernel's binder state of a process (its pending and ongoing binder transactions), for
 * the report of a process that exited. Only where the kernel exposes the binder logs to the app is
 * there anything to read.
 */
public class BinderRecorder {

    private static final String[] BINDER_PROC_DIRS = {"/dev/binderfs/binder_logs/proc/", "/sys/kernel/debug/binder/proc/"};
    private static final int MAX_LINES = 200;

    /** {"binder_state": text} of the process, or null when it cannot be read. */
    public static Map<String, String> getBinderRecords(String pid) {
        for (String dir : BINDER_PROC_DIRS) {
            File file = new File(dir + pid);
            if (!file.canRead()) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                int count = 0;
                while ((line = reader.readLine()) != null && count++ < MAX_LINES) {
                    builder.append(line).append('\n');
                }
            } catch (Exception e) {
                Log2.warnWithCause("Papm.BinderRecorder", "read binder state error", e);
                continue;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            Map<String, String> records = new HashMap<>();
            records.put("binder_state", builder.toString());
            return records;
        }
        return null;
    }
}
