package tellevik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text files the capture writes (tombstones of native crashes, ANR traces) into
 * key-value maps:
 * <ul>
 * <li>head lines {@code Key: 'value'} give Key;</li>
 * <li>{@code pid: 1, tid: 2, name: x  >>> p <<<} gives pid, tid, tname and pname;</li>
 * <li>{@code signal 6 (SIGABRT), code -6 (SI_TKILL), fault addr --------} gives signal, code and
 * fault addr;</li>
 * <li>a line {@code name:} opens a section holding the lines up to the next blank line; "logcat"
 * runs to the next section line and "other threads" to the end marker (or the file's end).</li>
 * </ul>
 */
public class TraceTextUtils {

    private static final Pattern HEAD_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9 _]*): '(.*)'$");
    private static final Pattern PROCESS_PATTERN = Pattern.compile("^pid: (\\d+),\\s*tid: (\\d+),\\s*name: (.*?)\\s+>>> (.*) <<<$");
    private static final Pattern SIGNAL_PATTERN = Pattern.compile("^signal (-?\\d+ \\([^)]*\\)),\\s*code (-?\\d+ \\([^)]*\\)),\\s*fault addr (\\S+)");
    private static final Pattern SECTION_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9 _]*):$");
    private static final String END_MARKER = "+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Parses the file at the path; an unreadable file gives an empty map. */
    public static Map<String, String> parse(String path) throws IOException {
        return parseTombstoneFile(new File(path));
    }

    public static Map<String, String> parseTombstoneFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
        try {
            return parse(reader);
        } finally {
            reader.close();
        }
    }

    /** Parses the text when it is given, else the file at the path. */
    public static Map<String, String> parseTombstone(String path, String content) throws IOException {
        if (content != null && !content.isEmpty()) {
            BufferedReader reader = new BufferedReader(new StringReader(content));
            try {
                return parse(reader);
            } finally {
                reader.close();
            }
        }
        if (path == null || path.isEmpty()) {
            return new HashMap<>();
        }
        return parse(path);
    }

    private static Map<String, String> parse(BufferedReader reader) throws IOException {
        Map<String, String> map = new HashMap<>();
        String section = null;
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = readLine(reader)) != null) {
            if (section != null) {
                boolean ends;
                if ("other threads".equals(section)) {
                    ends = line.equals(END_MARKER);
                } else if ("logcat".equals(section)) {
                    ends = SECTION_PATTERN.matcher(line).matches();
                } else {
                    ends = line.isEmpty();
                }
                if (!ends) {
                    content.append(line).append('\n');
                    continue;
                }
                putValue(map, section, content.toString(), true);
                section = null;
                content.setLength(0);
                if (line.isEmpty() || line.equals(END_MARKER)) {
                    continue;
                }
            }
            Matcher matcher = SECTION_PATTERN.matcher(line);
            if (matcher.matches()) {
                section = matcher.group(1);
                continue;
            }
            matcher = HEAD_PATTERN.matcher(line);
            if (matcher.matches()) {
                putValue(map, matcher.group(1), matcher.group(2), false);
                continue;
            }
            matcher = PROCESS_PATTERN.matcher(line);
            if (matcher.find()) {
                putValue(map, "pid", matcher.group(1), false);
                putValue(map, "tid", matcher.group(2), false);
                putValue(map, "tname", matcher.group(3), false);
                putValue(map, "pname", matcher.group(4), false);
                continue;
            }
            matcher = SIGNAL_PATTERN.matcher(line);
            if (matcher.find()) {
                putValue(map, "signal", matcher.group(1), false);
                putValue(map, "code", matcher.group(2), false);
                putValue(map, "fault addr", matcher.group(3), false);
            }
        }
        if (section != null) {
            putValue(map, section, content.toString(), true);
        }
        return map;
    }

    /** Puts the value under the key; with append, adds it after a value already there. */
    public static void putValue(Map<String, String> map, String key, String value, boolean append) {
        if (map == null || key == null || value == null) {
            return;
        }
        String old = map.get(key);
        if (append && old != null && !old.isEmpty()) {
            map.put(key, old + value);
        } else {
            map.put(key, value);
        }
    }

    /** The next line without a trailing carriage return; null at the end. */
    public static String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line != null && line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        return line;
    }
}
