/*
 * Empty marker interface; implementing it adds no methods.
 */
package com.melvetor.android.common.stat;

public interface StatMarker {

}
