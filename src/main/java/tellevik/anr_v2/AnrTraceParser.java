/*
 * Turns a trace file produced by AnrMonitor into a map. Text before the append-data marker goes
 * under "origin_trace_content", and each appended "key:" block becomes its own entry. Four fields
 * decoded from the file name are added as well.
 */
package tellevik.anr_v2;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tellevik.PapmHub;
import tellevik.TraceTextUtils;

public class AnrTraceParser {
    /**
     * Example: ".../1700_1600_1234_a_b.sigquit_trace" gives time "1700", start "1600", pid "1234"
     * and version "a_b". The three digit groups stop at the underscores, and the version takes the
     * rest.
     */
    private final static Pattern tracePathPattern = Pattern.compile(".*/([0-9]+)_([0-9]+)_([0-9]+)_(.+)" + ".sigquit_trace$");

    private enum ParseState {
        TRACE_CONTENT,
        CUSTOM_DATA,
    }

    /**
     * An empty name, or a file that cannot be opened, yields an empty map. An open failure skips
     * the file-name step as well.
     */
    public static Map<String, String> parse(String file) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(file)) {
            return result;
        }
        BufferedReader traceReader;
        try {
            traceReader = new BufferedReader(new FileReader(file));
            parseContent(result, traceReader, true);
            traceReader.close();
            Matcher matcher = tracePathPattern.matcher(file);
            if (matcher.find()) {
                result.put("happen_time_ms", matcher.group(1));
                result.put("process_start_time_ms", matcher.group(2));
                result.put("happen_pid", matcher.group(3));
                result.put("happen_app_version", matcher.group(4));
            }
        } catch (Exception e) {
            PapmHub.getLogger().warnWithThrowable("Papm.AnrTraceParseHelper", "parse anr trace error.", e);
        }
        return result;
    }

    /**
     * A two-state scan. Before the marker, every line goes into the origin section. After it, a
     * line of 2 or more characters ending in ":" opens a key when none is open. Non-empty lines
     * then form that key's value, and an empty line stores the value and closes the key. Lines
     * seen while no key is open and that do not look like a key are skipped. At end of input, any
     * open key is stored.
     */
    private static void parseContent(Map<String, String> output, BufferedReader traceReader, boolean reverseContent) {
        try {
            String customSegmentKey = "origin_trace_content";
            StringBuilder segmentContent = new StringBuilder();
            String lineContent;
            ParseState state = ParseState.TRACE_CONTENT;
            while (true) {
                if (reverseContent) {
                    lineContent = TraceTextUtils.readLine(traceReader);
                } else {
                    lineContent = traceReader.readLine();
                }
                if (lineContent == null) { // to file tail
                    if (!TextUtils.isEmpty(customSegmentKey)) {
                        TraceTextUtils.putValue(output, customSegmentKey, segmentContent.toString(), false);
                    }
                    break;
                }
                switch (state) {
                    case TRACE_CONTENT:
                        if (lineContent.equals("-----------------------append data-----------------------")) {
                            TraceTextUtils.putValue(output, customSegmentKey, segmentContent.toString(), false);
                            // Clearing the key keeps the origin section from being stored a second
                            // time at end of input.
                            customSegmentKey = "";
                            segmentContent.setLength(0);
                            state = ParseState.CUSTOM_DATA;
                        } else {
                            segmentContent.append(lineContent).append('\n');
                        }
                        break;
                    case CUSTOM_DATA:
                        // Example: "user:" opens key "user". A lone ":" has length 1 and is
                        // skipped.
                        if (TextUtils.isEmpty(customSegmentKey) && lineContent.length() > 1 && lineContent.endsWith(":")) {
                            customSegmentKey = lineContent.substring(0, lineContent.length() - 1);
                        } else if (TextUtils.isEmpty(customSegmentKey)) {
                            continue;
                        } else if (!TextUtils.isEmpty(lineContent)) {
                            segmentContent.append(lineContent).append('\n');
                        } else if (!TextUtils.isEmpty(customSegmentKey)) {
                            TraceTextUtils.putValue(output, customSegmentKey, segmentContent.toString(), false);
                            customSegmentKey = "";
                            segmentContent.setLength(0);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            PapmHub.getLogger().warnWithThrowable("Papm.AnrTraceParseHelper", "parseFromReader error.", e);
        }
    }
}
