/*
 * A Style subclass holding a private counter that starts at zero; MessageOverlay extends it.
 */
package com.valdanor.pinduoduo.base.widget.style;

public class Message2 extends Style {
  private int count = 0;
}
