package com.valdanor.pdd_av_foundation.pdd_media_core.util;

public class ByteDumper {
    /**
     * Same as DataDumper.dump: only arrays longer than 20 bytes are formatted, and nothing is
     * emitted.
     */
    public static void dump(byte[] data, String name) {
        if ((data != null) && (data.length > 20)) {
            // Formats the first 20 bytes; the text is not output.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 20; i++) {
                sb.append(data[i]);
                sb.append(" ");
            }
        }
    }
}
