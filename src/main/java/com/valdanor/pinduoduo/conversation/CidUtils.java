package com.valdanor.pinduoduo.conversation;

/**
 * The conversation id of a chat between two participants. It is the same whichever of the two
 * sends, so the smaller id comes first.
 */
public class CidUtils {

    public static String getCid(String to, String from) {
        String a = to == null ? "" : to;
        String b = from == null ? "" : from;
        return a.compareTo(b) <= 0 ? a + "_" + b : b + "_" + a;
    }
}
