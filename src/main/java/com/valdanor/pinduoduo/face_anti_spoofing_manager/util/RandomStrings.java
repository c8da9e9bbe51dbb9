package com.valdanor.pinduoduo.face_anti_spoofing_manager.util;

import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;

import java.security.SecureRandom;

/**
 * Random keys and numbers for the liveness requests' envelopes: a key of letters and digits, and
 * a number of the given count of decimal digits (as text, may start with 0).
 */
public class RandomStrings {

    private static final SecureRandom random = new SecureRandom();

    public static String randomString(int length) {
        return ConfigUtils.randomString(length);
    }

    public static String randomNumber(int digits) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }
}
