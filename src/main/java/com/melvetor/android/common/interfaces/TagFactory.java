/*
 * Contract for objects that hand out an object used as a request tag.
 */
package com.melvetor.android.common.interfaces;

public interface TagFactory {
    public Object requestTag();

}
