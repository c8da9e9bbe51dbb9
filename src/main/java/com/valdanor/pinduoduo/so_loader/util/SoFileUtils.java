/*
 * Provides static helpers for files and the current process. They read a whole text file into one
 * string, check that a file exists, is a regular file and has content, and derive a short, cached
 * name for the current process.
 */
package com.valdanor.pinduoduo.so_loader.util;

import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessInfo;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SoFileUtils {

    /**
     * Empty means not yet computed; getProcessSuffix always stores a non-empty value, so later
     * calls return it directly.
     */
    private static String cachedProcessName = "";

    public static String readFileContent(String filePath) {
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        String line;
        try {
            is = new FileInputStream(filePath);
            inputStreamReader = new InputStreamReader(is);
            br = new BufferedReader(inputStreamReader);
            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator because readLine drops line endings; a file
                // with lines "a" and "b" yields "ab".
                sb.append(line);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged, and the text read so far is
            // returned, which is empty if opening failed.
            Logger.e("FileUtils", e);
        } finally {
            IoUtils.closeQuietly(br);
            IoUtils.closeQuietly(inputStreamReader);
            IoUtils.closeQuietly(is);
        }
        return sb.toString();
    }

    public static boolean isValidFile(File file) {
        return exists(file) && isFile(file) && isNotEmpty(file);
    }

    public static boolean exists(File file) {
        return file != null && NullSafeOps.safeFileExists(file);
    }

    public static boolean isFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean isNotEmpty(File file) {
        return file != null && file.length() > 0;
    }

    // Short process name: the part after ':' (at most 10 chars), or "main" for the main process.
    public static String getProcessSuffix() {
        if (TextUtils.isEmpty(cachedProcessName)) {
            String processName = "";
            String fullProcessName = ProcessInfo.currentProcessName;
            if (!TextUtils.isEmpty(fullProcessName)) {
                if (fullProcessName.contains(":")) {
                    // Takes everything after the first colon: "app:pushservice_long" gives
                    // "pushservice_long", which the length check below cuts to "pushservic".
                    processName = SafeOperations.safeSubstring(fullProcessName, fullProcessName.indexOf(":") + 1);
                } else {
                    processName = "main";
                }
                if (NullSafeOps.safeStringLength(processName) > 10) {
                    processName = SafeOperations.safeSubstringRange(processName, 0, 10);
                }
            }
            // Covers a null or empty process name and a name ending in a colon such as "app:",
            // which both fall back to "main".
            if (TextUtils.isEmpty(processName)) {
                processName = "main";
            }
            cachedProcessName = processName;
            return cachedProcessName;
        }
        return cachedProcessName;
    }
}
