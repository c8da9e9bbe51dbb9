/*
 * Contract for objects that expose a name string through getName.
 */
package com.melvetor.android.common.interfaces;

public interface NamedItem {
    public String getName();

}
