/*
 * An empty Style subclass, named as the style class of LoadingStyle.MULTILINE_MESSAGE.
 */
package com.valdanor.pinduoduo.base.widget.style;

public class MultilineMessage extends Style {}
