package com.melvetor.android.common.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * One shared random source for ids and sampling.
 */
public class RandomUtils {
    private static final Random RANDOM = new SecureRandom();

    public static Random getInstance() {
        return RANDOM;
    }
}
