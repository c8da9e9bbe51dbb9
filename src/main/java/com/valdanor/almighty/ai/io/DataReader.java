/*
 * Contract for loading a T by a long context and a name.
 */
package com.valdanor.almighty.ai.io;

public interface DataReader<T> {
    T read(long context, String name);
}
