/*
 * Maps an integer style code to FontStyle: 0 gives NORMAL, 1 gives ITALIC, and any other code
 * throws the exception built by ErrorFactory.newIllegalStateException.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.regexp.ErrorFactory;

public class FontStyleConverter {
  public static FontStyle toFontStyle(int ordinal) {
    switch (ordinal) {
      case 0:
        return FontStyle.NORMAL;
      case 1:
        return FontStyle.ITALIC;
      default:
        throw ErrorFactory.newIllegalStateException(
            "FontStyleParser", "Unknown enum value: " + ordinal);
    }
  }
}
