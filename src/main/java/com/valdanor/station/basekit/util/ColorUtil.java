package com.valdanor.station.basekit.util;

import com.valdanor.station.functional.ColorParser;

/**
 * The station's colour parsing ({@link ColorParser}) under the name these callers use.
 */
public class ColorUtil extends ColorParser {
}
