/*
 * Empty interface with no methods; it only marks implementing types.
 */
package com.valdanor.almighty.base;

public interface AlmightyMarker {
}
