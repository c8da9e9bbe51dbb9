package com.valdanor.station.functional;

import com.valdanor.station.biztools.image.Callback;

/**
 * The one-result callback of the station's requests and dialogs (onCallback); it is the image
 * uploads' Callback under the name these callers use.
 */
public interface BooleanCallback<T> extends Callback<T> {
}
