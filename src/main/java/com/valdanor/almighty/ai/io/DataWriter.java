/*
 * Contract for storing a T under a long context and name, reporting success.
 */
package com.valdanor.almighty.ai.io;

public interface DataWriter<T> {
    boolean write(long context, String name, T data);
}
