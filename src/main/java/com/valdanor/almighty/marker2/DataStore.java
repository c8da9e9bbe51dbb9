/*
 * Marker interface with no members; implementers gain no methods.
 */
package com.valdanor.almighty.marker2;

public interface DataStore {
}
