/*
 * Streams one JSON object into an AbExpTrackModel. The four known string keys are copied through
 * setters and every other key is skipped.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonAdapter;

import java.io.IOException;

public final class AbExpTrackModelAdapter implements JsonAdapter<AbExpTrackModel> {
    /**
     * Reads from json
     *
     * @param reader Json reader
     * @return ABExpTrackModel
     * @throws IOException IOError
     */
    @Override
    public AbExpTrackModel read(JsonReader reader) throws IOException {
        // A null reader gives a null entry instead of an exception.
        if (reader == null) {
            return null;
        }

        AbExpTrackModel store = new AbExpTrackModel();
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            // nextString turns a bare number into its text, so "op": 5 is stored as "5". A JSON
            // null throws.
            if ("page_sn".equals(fieldName)) {
                store.setPageSn(reader.nextString());
            } else if ("page_el_sn".equals(fieldName)) {
                store.setPageElSn(reader.nextString());
            } else if ("op".equals(fieldName)) {
                store.setOp(reader.nextString());
            } else if ("sub_op".equals(fieldName)) {
                store.setSubOp(reader.nextString());
            } else {
                reader.skipValue();
            }

            continue;
        }

        reader.endObject();
        return store;
    }
}
