/*
 * Turns the text of an ANR thread dump into CatonItem objects. parseThreads walks the dump line by
 * line: a quoted thread header opens an item, native "#NN pc" lines, "at" lines and "-" lines
 * become its frames, and a blank line closes it. A closed item is kept only if it is valid. Each
 * native frame gets a library build id, taken from the line, looked up through SoUuidUtil, or read
 * from a preloaded map, depending on the crash config. isUsableThread drops helper threads for
 * both parseThreads and filterUsableThreads; the latter keeps only usable headers and their "|"
 * lines.
 */
package com.valdanor.pinduoduo.apm.anr;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.protocol.StackFrame;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.utils.SoUuidUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatonItemBuilder {
    private static final String TAG = "Papm.Anr.Parser";

    /**
     * Group 1 is the quoted name and group 2 the tid; for example, "\"main\" prio=5 tid=1 Native"
     * gives main and 1.
     */
    private static Pattern threadPattern = Pattern.compile("\"(.*)\".*prio=\\d+\\s+tid=(\\d+).*");
    /**
     * Matches a native frame: group 1 is the pc, group 2 the rest of the line from the path
     * onward, and group 3 the .so file name after its directory. For example, "#00 pc 0004a2b0
     * /system/lib/libc.so (read+8)" gives libc.so. A library with no slash before it does not
     * match.
     */
    private static Pattern framePattern =
        Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+(.*/([^/]+\\.so).*)");
    /**
     * Works like framePattern, but the directory part may be empty; group 3 is that directory part
     * up to and including its last slash, and group 4 is the file name.
     */
    private static Pattern soFramePattern =
        Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+((|.*/)([^/]+\\.so).*)");
    private static Pattern buildIdPattern = Pattern.compile("BuildId:\\s+([0-9a-zA-Z]+)");
    /**
     * Uses find, so it matches "at" plus whitespace anywhere in a line and captures everything
     * after it.
     */
    private static Pattern atPattern = Pattern.compile("at\\s+(.+)");
    private static Pattern[] ignoredThreadPatterns = new Pattern[] {
        Pattern.compile("^xcrash.*"),
        Pattern.compile("^Signal Catcher$"),
        Pattern.compile("^Jit thread pool.*"),
        Pattern.compile(".*Chrome.*"),
        Pattern.compile("^Profile Saver.*")
    };

    /**
     * Empty or null names are unusable. Otherwise a name is usable unless one of the ignored
     * patterns is found in it. For example, "Signal Catcher" is dropped, but "Signal Catcher 2" is
     * kept because that pattern is anchored at both ends.
     */
    public static boolean isUsableThread(String threadName) {
        if (TextUtils.isEmpty(threadName)) {
            return false;
        }
        for (Pattern ignoredPattern : ignoredThreadPatterns) {
            Matcher m = ignoredPattern.matcher(threadName);
            if (m.find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only the headers of usable threads, each preceded by a blank line, and the "|" lines
     * that follow them. A line of any other kind also turns dropping on, so "|" lines after it are
     * lost until the next usable header. Returns "" if the text cannot be read, which includes a
     * null input.
     */
    public static String filterUsableThreads(String anrStack) {
        BufferedReader reader = null;
        String line = null;
        StringBuilder builder = new StringBuilder();
        Matcher matcher;
        // while set, "|" lines are dropped until the next usable thread header
        boolean isFailed = false;
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(anrStack.getBytes("UTF-8"));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);
        } catch (Exception e) {
            Log2.debug(TAG, NullSafeOps.safeExceptionMessage(e));
            return "";
        }
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                boolean isThreadLine = line.startsWith("\"");
                boolean isStackLine = line.startsWith("|");

                if (TextUtils.isEmpty(line)) {
                    continue;
                }

                if (isThreadLine || isStackLine) {
                    if (isThreadLine) {
                        isFailed = false;
                        matcher = threadPattern.matcher(line);
                        if (matcher.find()) {
                            String threadName = matcher.group(1);
                            if (isUsableThread(threadName)) {
                                builder.append("\n\n").append(line).append("\n");
                            } else {
                                isFailed = true;
                                Log2.verbose(TAG, "thread : " + threadName + " ,not usable.");
                            }
                        } else {
                            // A line that starts with a quote but is not a full header is treated
                            // like an unusable thread.
                            isFailed = true;
                        }
                    } else {
                        if (!isFailed) {
                            builder.append(line).append("\n");
                        }
                    }
                } else {
                    isFailed = true;
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, "", e);
            return "";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignore) {
            }
        }

        return builder.toString();
    }

    /**
     * Dump text is decoded as UTF-8. On a read or parse error, the items completed so far are
     * returned. versionCode and apkPath are used only when crash upload and enableApkUuid are both
     * on.
     */
    public static List<CatonItem> parseThreads(String anrStack, boolean logEnable, boolean enableApkUuid,
        String versionCode, String apkPath) {
        CatonItem currentThread = null;
        BufferedReader reader = null;
        String line = null;
        List<CatonItem> threads = new ArrayList<>();
        Matcher matcher = null;
        ByteArrayInputStream inputStream;
        try {
            inputStream = new ByteArrayInputStream(anrStack.getBytes("UTF-8"));
        } catch (Exception e) {
            Log2.debug(TAG, NullSafeOps.safeExceptionMessage(e));
            return threads;
        }
        InputStreamReader inputStreamReader;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (Exception e) {
            Log2.debug(TAG, NullSafeOps.safeExceptionMessage(e));
            return threads;
        }
        ApmConfig config = PapmContext.getInstance().getConfig();
        // Crash upload decides where build ids come from. When it is on, ids come from each frame
        // line or from SoUuidUtil lookups, and the preloaded map stays empty. When it is off, a
        // full library-to-id map is loaded once up front.
        boolean enableCrashUpload = config != null && config.isCrashEnabled();
        int frameIndex = 0;

        Map<String, String> soUuidMap;
        if (enableCrashUpload) {
            soUuidMap = new HashMap<String, String>();
        } else {
            soUuidMap = SoUuidUtil.getAllSoUuidMap();
        }

        Map<String, String> apkUuidMap = new HashMap<String, String>();
        if (enableCrashUpload && enableApkUuid) {
            apkUuidMap = SoUuidUtil.getApkSoUuidMap(apkPath, versionCode);
        }

        try {
            String buildId;
            reader = new BufferedReader(inputStreamReader);
            while ((line = reader.readLine()) != null) {
                if (logEnable) {
                    Log2.debug(TAG, line);
                }
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    // A blank line closes the current block. An item without frames is not reset
                    // here, so frame lines before the next header still join it. A final block
                    // with no blank line after it is never added.
                    if (currentThread != null && currentThread.isValid()) {
                        // limit frames size to avoid too large trace
                        if (currentThread.frames.size() > 150) {
                            currentThread.frames = currentThread.frames.subList(0, 150);
                        }
                        if (currentThread.isMainThread()) {
                            // The main thread is inserted at the front so it comes first; other
                            // threads keep their dump order.
                            threads.add(0, currentThread);
                        } else {
                            threads.add(currentThread);
                        }
                        currentThread = null;
                        // Stops once more than 200 items are held, so at most 201 are returned.
                        if (threads.size() > 200) {
                            break;
                        }
                    }
                    continue;
                }
                if ((matcher = threadPattern.matcher(line)).find()) {
                    String threadName = matcher.group(1);
                    // An unusable header leaves currentThread as it is. Normally a blank line has
                    // already set it to null, so the skipped thread's frames are ignored.
                    if (!isUsableThread(threadName)) {
                        Log2.verbose(TAG, "thread : " + threadName + " ,usable.");
                        continue;
                    }
                    currentThread = new CatonItem();
                    currentThread.threadName = threadName;
                    currentThread.threadId = SafeIntParser.parseInt(matcher.group(2));
                    frameIndex = 0;
                } else if (currentThread != null) {
                    Matcher stackMatcher = framePattern.matcher(line);
                    boolean isStackLine = stackMatcher.find();
                    Matcher atMatcher = atPattern.matcher(line);
                    boolean isAtLine = atMatcher.find();

                    // Lines starting with "-" are stored as frames with their full text but never
                    // become the stack key.
                    if (isStackLine ||
                        isAtLine ||
                        line.startsWith("-")) {
                        StackFrame stack = new StackFrame();
                        currentThread.frames.add(stack);
                        stack.index = frameIndex;
                        ++frameIndex;

                        if (isStackLine) {
                            // The pc is parsed as hex, e.g. "0004a2b0" gives 303792.
                            stack.pc = SafeLongParser.parseLongRadix(stackMatcher.group(1), 16);
                            // Group 0 runs from "#" to the end of the line, so the frame text
                            // excludes anything before the frame number.
                            stack.stack = stackMatcher.group(0);
                            String lib = stackMatcher.group(3);
                            if (enableCrashUpload) {
                                // A BuildId in the line takes precedence. Only if none is found is
                                // the id looked up from the library name, or, with enableApkUuid,
                                // resolved through the apk map built earlier.
                                buildId = "";
                                if (!TextUtils.isEmpty(lib)) {
                                    Matcher matcherBuildId = buildIdPattern.matcher(line);
                                    if (matcherBuildId.find()) {
                                        String currrentBuildId = matcherBuildId.group(1);
                                        currrentBuildId = SoUuidUtil.truncateSoUuid(currrentBuildId);
                                        buildId = currrentBuildId;
                                    }
                                    if (TextUtils.isEmpty(buildId)) {
                                        if (!enableApkUuid) {
                                            buildId = SoUuidUtil.getSoUuid(lib);
                                        } else {
                                            Matcher m = soFramePattern.matcher(line);
                                            if (m.find()) {
                                                String fullPath = m.group(3);
                                                buildId = SoUuidUtil.resolveSoUuid(lib, fullPath, null, apkUuidMap);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Without crash upload, the id comes from the preloaded map by
                                // library file name; a missing or null id is stored as "".
                                buildId = NullSafeOps.safeMapGet(soUuidMap, lib);
                            }
                            if (buildId != null) {
                                stack.soUuid = buildId;
                            } else {
                                stack.soUuid = "";
                            }
                            // The thread's first native or "at" frame becomes its stack key.
                            if (currentThread.stackKey == null) {
                                currentThread.stackKey = stack.stack;
                            }
                        } else if (isAtLine) {
                            stack.stack = atMatcher.group(1);
                            if (currentThread.stackKey == null) {
                                currentThread.stackKey = stack.stack;
                            }
                        } else {
                            stack.stack = line;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log2.debug(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignore) {
            }
        }
        return threads;
    }

}
