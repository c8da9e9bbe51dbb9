/*
 * Reads text streams and files into strings and closes or creates file-system resources, logging
 * I/O failures instead of throwing them. readFile checks that the file exists, opens it and hands
 * it to readStreamAndClose. That method reads through readStream and then always closes the stream
 * via closeSafely.
 */
package com.valdanor.almighty.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AlmightyFileUtil {

    public static String readStream(InputStream inputStream) {
        if (inputStream == null) {
            Logger.e("Almighty.FileUtils", "InputStream is null.");
            return null;
        }

        // Characters are decoded with the platform default charset, and this method leaves the
        // stream open.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A newline follows every line, so "a\nb" comes back as "a\nb\n".
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            // On a read error the text gathered so far is returned, not null.
            Logger.e("Almighty.FileUtils", "readFromInputStream exception %s ", e);
        }
        return builder.toString();
    }

    public static String readStreamAndClose(InputStream inputStream) {
        try {
            return readStream(inputStream);
        } finally {
            closeSafely(inputStream);
        }
    }

    public static String readFile(String filePath) {
        File file = new File(filePath);
        // Both a missing file and an open failure give "", while readStream returns null only for
        // a null stream.
        if (!NullSafeOps.safeFileExists(file)) {
            return "";
        }

        try {
            return readStreamAndClose(new FileInputStream(filePath));
        } catch (FileNotFoundException e) {
            Logger.e("Almighty.FileUtils", "readFromInputStream", e);
        }

        return "";
    }

    public static void closeSafely(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.e("Almighty.FileUtils", "closeSafely closeable %s IOException %s", closeable.toString(), e);
            }
        }
    }

    public static boolean ensureDirectory(String directoryPath) {
        File file = new File(directoryPath);
        if (!NullSafeOps.safeFileExists(file)) {
            // Returns the result of mkdirs, which is false when creation fails; a path that
            // already exists, of any kind, gives true.
            return file.mkdirs();
        }
        return true;
    }
}
