/*
 * Streams one JSON object into an ExpGroup: "group_id" is read as a long and "key_vals" as an
 * object mapping each name to an array of strings; other fields are skipped.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonAdapter;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpTrackConfigModel.ExpGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GroupAdapter implements JsonAdapter {
    public GroupAdapter() {
    }

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        return this.readGroup(jsonReader);
    }

    public ExpGroup readGroup(JsonReader jsonReader) throws IOException {
        // A null reader yields null; otherwise the reader must be at the start of an object.
        if (jsonReader == null) {
            return null;
        } else {
            ExpGroup group = new ExpGroup();
            jsonReader.beginObject();

            while(jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if ("group_id".equals(key)) {
                    group.setGroupId(jsonReader.nextLong());
                } else if ("key_vals".equals(key)) {
                    // The outer while(true) runs once: the inner loop drains every name, then
                    // setKeyVals, endObject and break follow. Example: {"k":["a","b"],"m":[]}
                    // gives {k=[a,b], m=[]}.
                    jsonReader.beginObject();
                    Map<String, List<String>> keyVals = new HashMap();

                    while(true) {
                        while(jsonReader.hasNext()) {
                            String keyValKey = jsonReader.nextName();
                            jsonReader.beginArray();
                            List<String> keyList = new ArrayList();

                            while(jsonReader.hasNext()) {
                                // Each element must be a JSON string or number for nextString;
                                // anything else throws from the reader.
                                String strVal = jsonReader.nextString();
                                keyList.add(strVal);
                            }

                            jsonReader.endArray();
                            // A repeated name inside key_vals keeps only its last array, since put
                            // replaces the earlier one.
                            keyVals.put(keyValKey, keyList);
                        }

                        group.setKeyVals(keyVals);
                        jsonReader.endObject();
                        break;
                    }
                } else {
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return group;
        }
    }
}
