/*
 * Empty interface with no methods, used only as a type tag.
 */
package com.valdanor.pdd_av_foundation.androidcamera.callback;

public interface CallbackMarker {

}
