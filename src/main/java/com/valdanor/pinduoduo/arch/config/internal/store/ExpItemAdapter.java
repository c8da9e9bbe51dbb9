/*
 * Streams one JSON object into an AbExpPairs.ExpItem by assigning its public fields straight from
 * the short keys. Unknown keys are skipped, and absent keys leave null, false or 0.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonAdapter;

import java.io.IOException;

public final class ExpItemAdapter implements JsonAdapter<AbExpPairs.ExpItem> {
    /**
     * Reads from json
     *
     * @param reader    Json reader
     * @return ExpItem
     * @throws IOException IOError
     */
    @Override
    public AbExpPairs.ExpItem read(JsonReader reader) throws IOException {
        // A null reader gives a null item instead of an exception.
        if (reader == null) {
            return null;
        }

        AbExpPairs.ExpItem store = new AbExpPairs.ExpItem();
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if ("k".equals(fieldName)) {
                store.key = reader.nextString();
            } else if ("v".equals(fieldName)) {
                store.value = reader.nextString();
            } else if ("t".equals(fieldName)) {
                store.tag = reader.nextString();
            } else if ("d".equals(fieldName)) {
                // Gson's nextBoolean needs a literal true or false; a quoted "true" throws
                // IllegalStateException. nextInt, by contrast, accepts a quoted "2" as 2.
                store.delete = reader.nextBoolean();
            } else if ("s".equals(fieldName)) {
                store.strategy = reader.nextInt();
            } else if ("vd".equals(fieldName)) {
                store.valueDigest = reader.nextString();
            } else if ("e".equals(fieldName)) {
                store.encrypt = reader.nextInt();
            } else if ("a".equals(fieldName)) {
                store.versionLimit = reader.nextString();
            } else if ("di".equals(fieldName)) {
                store.dimension = reader.nextString();
            } else if ("rd".equals(fieldName)) {
                store.hasRead = reader.nextBoolean();
            } else if ("rt".equals(fieldName)) {
                store.hasReport = reader.nextBoolean();
            } else {
                reader.skipValue();
            }

            continue;
        }

        reader.endObject();
        return store;
    }
}
