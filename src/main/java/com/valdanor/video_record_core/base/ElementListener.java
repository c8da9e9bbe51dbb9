/*
 * Callback that receives side data pushed by an element's notifyListeners.
 */
package com.valdanor.video_record_core.base;

public interface ElementListener<T> {
    void receiveData(T object);
}
