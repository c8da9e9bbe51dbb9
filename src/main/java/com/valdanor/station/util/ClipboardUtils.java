package com.valdanor.station.util;

/**
 * The clipboard helper ({@link ClipboardUtil}) under the name these callers use.
 */
public class ClipboardUtils extends ClipboardUtil {
}
