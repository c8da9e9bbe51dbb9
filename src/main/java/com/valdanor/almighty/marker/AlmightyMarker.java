package com.valdanor.almighty.marker;

/**
 * Marker interface without members.
 */
public interface AlmightyMarker {
}
