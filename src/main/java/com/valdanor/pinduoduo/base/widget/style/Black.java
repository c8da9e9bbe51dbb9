/*
 * An empty Style subclass, named as the style class of LoadingStyle.BLACK.
 */
package com.valdanor.pinduoduo.base.widget.style;

public class Black extends Style {
}
