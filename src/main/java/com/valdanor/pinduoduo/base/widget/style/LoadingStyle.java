/*
 * Each loading style constant pairs a string label with the Style subclass for it. The labels and
 * class names don't always follow the constant names: MESSAGE maps to Message2, and
 * MESSAGE_OVERLAP maps to MessageOverlay.
 */
package com.valdanor.pinduoduo.base.widget.style;

public enum LoadingStyle {
  TRANSPARENT("transparent", Transparent.class),
  BLACK("black", Black.class),
  MESSAGE_OVERLAP("message_overlap", MessageOverlay.class),
  MESSAGE("message", Message2.class),
  MULTILINE_MESSAGE("multiline_message", MultilineMessage.class),
  MEDIA("media", Media.class);

  public final String label;
  public final Class<? extends Style> styleClass;

  LoadingStyle(String label, Class<? extends Style> styleClass) {
    this.label = label;
    this.styleClass = styleClass;
  }
}
