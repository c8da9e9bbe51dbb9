/*
 * Supplies a String on demand through getValue; each implementation decides where it comes from.
 */
package com.valdanor.station.util.provider;

public interface StringProvider {
    String getValue();
}
