/*
 * Font slant; FontStyleConverter maps code 0 to NORMAL and 1 to ITALIC.
 */
package com.valdanor.pinduoduo.lego.v8.style;

public enum FontStyle {
  NORMAL,
  ITALIC,
}
