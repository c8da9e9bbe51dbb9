package com.valdanor.pinduoduo.vita.patch.util;

import java.io.File;
import java.io.IOException;

/**
 * Path comparison that sees through "..", "." and links.
 */
public class PathUtils {

    public static boolean isSamePath(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        try {
            return new File(a).getCanonicalPath().equals(new File(b).getCanonicalPath());
        } catch (IOException e) {
            return new File(a).getAbsolutePath().equals(new File(b).getAbsolutePath());
        }
    }
}
