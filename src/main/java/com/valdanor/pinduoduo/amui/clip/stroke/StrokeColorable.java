/*
 * Receives the state-resolved stroke color that ClipPathHelper computes for a view.
 */
package com.valdanor.pinduoduo.amui.clip.stroke;

public interface StrokeColorable {
   void setStrokeColor(int color);
}
