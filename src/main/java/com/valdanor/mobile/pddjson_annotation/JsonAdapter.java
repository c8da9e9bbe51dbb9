/*
 * Contract each registered adapter implements: read one T from a JsonReader.
 */
package com.valdanor.mobile.pddjson_annotation;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public interface JsonAdapter<T> {
    T read(JsonReader in) throws IOException;
}
