package com.valdanor.pinduoduo.minos.v2.util;

/**
 * A device score is valid when it is not negative; -1 stands for "no score" and -2 for "not
 * measured".
 */
public class ScoreValidator {

    public static boolean isValid(int score) {
        return score >= 0;
    }
}
