/*
 * Four easing choices, in declaration order, held in StyleState.easing.
 */
package com.valdanor.pinduoduo.lego.v8.style;

public enum Easing {
    LINEAR,
    EASE_IN,
    EASE_OUT,
    EASE
}
