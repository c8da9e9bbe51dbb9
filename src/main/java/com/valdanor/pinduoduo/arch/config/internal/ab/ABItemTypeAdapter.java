/*
 * Builds an ABItem from one JSON object by streaming, without reflection. It maps the short keys
 * k, v, t, h and p to the same fields that ABItem's SerializedName annotations name, and it skips
 * every other key.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonAdapter;

import java.io.IOException;

public final class ABItemTypeAdapter implements JsonAdapter {
    public ABItemTypeAdapter() {
    }

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        return read2(jsonReader);
    }

    public ABItem read2(JsonReader jsonReader) throws IOException {
        // A null reader yields null rather than an exception, and read passes that result on
        // unchanged.
        if (jsonReader == null) {
            return null;
        }

        ABItem entity = new ABItem();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("k".equals(name)) {
                entity.key = jsonReader.nextString();
            } else if ("v".equals(name)) {
                entity.value = jsonReader.nextBoolean();
            } else if ("t".equals(name)) {
                entity.type = jsonReader.nextInt();
            } else if ("h".equals(name)) {
                entity.reason = jsonReader.nextString();
            } else if ("p".equals(name)) {
                entity.updateFlag = jsonReader.nextInt();
            } else {
                // Unknown keys are skipped so that extra server fields don't break parsing; a
                // missing p leaves updateFlag at its default of -1.
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return entity;
    }
}
