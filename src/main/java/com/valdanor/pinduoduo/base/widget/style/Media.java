/*
 * An empty Style subclass, named as the style class of LoadingStyle.MEDIA.
 */
package com.valdanor.pinduoduo.base.widget.style;

public class Media extends Style {}
