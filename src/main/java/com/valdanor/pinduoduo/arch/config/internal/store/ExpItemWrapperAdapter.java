/*
 * Streams one JSON object into an AbExpPairs.ExpItemWrapper, filling kind, the key list and the
 * nested item from "a", "b" and "c".
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ExpItemWrapperAdapter implements JsonAdapter<AbExpPairs.ExpItemWrapper> {
    /**
     * Reads from json
     *
     * @param reader    Json reader
     * @return ExpItemWrapper
     * @throws IOException IOError
     */
    @Override
    public AbExpPairs.ExpItemWrapper read(JsonReader reader) throws IOException {
        if (reader == null) {
            return null;
        }

        // Built with the no-argument constructor, so kind stays 0 unless "a" is present. It is not
        // inferred from whether "b" or "c" appears.
        AbExpPairs.ExpItemWrapper store = new AbExpPairs.ExpItemWrapper();
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if ("a".equals(fieldName)) {
                store.kind = reader.nextInt();
            } else if ("b".equals(fieldName)) {
                reader.beginArray();

                List<String> object = new ArrayList<>();

                while (reader.hasNext()) {
                    object.add(reader.nextString());
                }

                store.keys = object;


                reader.endArray();
            } else if ("c".equals(fieldName)) {
                // The nested item goes through a fresh ExpItemAdapter, which expects an object at
                // this position.
                store.item = new ExpItemAdapter().read(reader);
            } else {
                reader.skipValue();
            }

            continue;
        }

        reader.endObject();
        return store;
    }
}
