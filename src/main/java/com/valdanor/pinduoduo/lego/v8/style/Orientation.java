/*
 * Two orientation values, V and H, held in StyleState.orientation.
 */
package com.valdanor.pinduoduo.lego.v8.style;

public enum Orientation {
    V,
    H
}
