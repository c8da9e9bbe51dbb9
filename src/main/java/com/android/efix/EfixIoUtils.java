/*
 * Reads a whole UTF-8 text file into an array of lines, returning null for a missing file or for
 * any failure while reading, which is logged; streams are always closed quietly.
 */
package com.android.efix;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EfixIoUtils {

    public static String[] readLines(File file) {
        if (!file.exists()) {
            return null;
        }

        FileInputStream is = null;
        InputStreamReader isReader = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(file);
            isReader = new InputStreamReader(is, "UTF-8");
            reader = new BufferedReader(isReader);
            List<String> lineList = new ArrayList<>();
            String line;
            // readLine strips line terminators; an empty file yields a zero-length array rather
            // than null.
            while ((line = reader.readLine()) != null) {
                lineList.add(line);
            }
            return lineList.toArray(new String[lineList.size()]);
        } catch (Exception e) {
            EfixLogger.errorWithThrowable("Efix.IOUtils", "readLines exception", e);
            return null;
        } finally {
            // Closes the outermost reader first; closing it also closes the wrapped streams, so
            // the later calls just repeat a close.
            closeQuietly(reader);
            closeQuietly(isReader);
            closeQuietly(is);
        }
    }


    /**
     * Swallows any Throwable from close, so cleanup cannot replace the read's own result or
     * exception.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable throwable) {
        }

    }
}
