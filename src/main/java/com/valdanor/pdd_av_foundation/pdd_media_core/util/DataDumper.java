package com.valdanor.pdd_av_foundation.pdd_media_core.util;

/**
 * Data Dumper
 */
public class DataDumper {
    /**
     * Arrays of 20 bytes or fewer, and null, are skipped. The tag is unused.
     */
    public static void dump(byte[] data, String tag) {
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
