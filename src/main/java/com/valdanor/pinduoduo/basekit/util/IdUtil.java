package com.valdanor.pinduoduo.basekit.util;

import java.util.UUID;

/**
 * Ids that tag requests, probes and tasks in logs and reports; each call gives a new one.
 */
public class IdUtil {

    /**
     * A random UUID without its dashes, e.g. "3f2b9c0e6d4a4b7e9a1c5d8e2f0a6b3c".
     */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateId() {
        return newId();
    }

    public static String randomId() {
        return newId();
    }
}
