/*
 * An empty abstract base type that bounds the LoadingStyle.styleClass values.
 */
package com.valdanor.pinduoduo.base.widget.style;

public abstract class Style {}
