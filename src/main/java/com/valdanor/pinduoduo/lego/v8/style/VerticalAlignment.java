package com.valdanor.pinduoduo.lego.v8.style;

/**
 * Three vertical placements held in StyleState.verticalAlignment: BOTTOM, TOP and CENTER.
 */
public enum VerticalAlignment {
    BOTTOM,
    TOP,
    CENTER
}
