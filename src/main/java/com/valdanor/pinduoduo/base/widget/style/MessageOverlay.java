/*
 * A Message2 subclass used as the style class of LoadingStyle.MESSAGE_OVERLAP.
 */
package com.valdanor.pinduoduo.base.widget.style;

public class MessageOverlay extends Message2 {}
