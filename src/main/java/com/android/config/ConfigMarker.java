/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package com.android.config;

public interface ConfigMarker {

}
