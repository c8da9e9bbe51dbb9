package com.valdanor.pinduoduo.apm.common;

/**
 * The leak detector's name for the apm log; the same levels as {@link Log2}.
 */
public class PapmLogger extends Log2 {
}
