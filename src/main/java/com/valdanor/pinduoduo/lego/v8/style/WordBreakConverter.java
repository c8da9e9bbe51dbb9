/*
 * Maps 0 to BREAK_WORD and 1 to BREAK_ALL; any other integer throws the exception ErrorFactory
 * builds, whose message carries the value.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.regexp.ErrorFactory;

public class WordBreakConverter {
    public static WordBreak toWordBreak(int value) {
        switch (value) {
            case 0:
                return WordBreak.BREAK_WORD;
            case 1:
                return WordBreak.BREAK_ALL;
            default:
                throw ErrorFactory.newIllegalStateException("WordBreakParser", "Unknown enum value: " + value);
        }
    }
}
