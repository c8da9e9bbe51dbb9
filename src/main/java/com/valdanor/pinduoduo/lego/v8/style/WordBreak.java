package com.valdanor.pinduoduo.lego.v8.style;

/**
 * Two word-break modes that WordBreakConverter maps 0 and 1 onto.
 */
public enum WordBreak {
    BREAK_WORD,
    BREAK_ALL
}
