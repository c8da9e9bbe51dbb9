/*
 * An empty Style subclass, named as the style class of LoadingStyle.TRANSPARENT.
 */
package com.valdanor.pinduoduo.base.widget.style;

public class Transparent extends Style {
}
