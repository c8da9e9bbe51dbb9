/*
 * Streams one JSON object into a ReportStrategy: "vids" and "times" arrays of integers become int
 * arrays, "delay" becomes an int, and any other field is skipped. Fields absent from the object
 * leave their setters uncalled.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonAdapter;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpTrackConfigModel.ReportStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ExpAdapter implements JsonAdapter {
    public ExpAdapter() {
    }

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        return this.readExp(jsonReader);
    }

    public ReportStrategy readExp(JsonReader jsonReader) throws IOException {
        // A null reader yields null; otherwise the reader must be positioned at the start of an
        // object.
        if (jsonReader == null) {
            return null;
        } else {
            ReportStrategy exp = new ReportStrategy();
            jsonReader.beginObject();

            while(jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                int index;
                int i;
                // Example: {"vids":[3,5],"delay":2,"x":{}} gives vids {3,5}, delay 2, x skipped,
                // and no setTimes call.
                if ("vids".equals(key)) {
                    jsonReader.beginArray();
                    List<Integer> intList = new ArrayList();

                    int listVal;
                    // Values go into a list first because the length is known only at the closing
                    // bracket; an empty array yields a zero-length int[]. A non-integer element
                    // makes nextInt throw, aborting the whole read.
                    while(jsonReader.hasNext()) {
                        listVal = jsonReader.nextInt();
                        intList.add(listVal);
                    }

                    int length = intList.size();
                    int[] ints = new int[length];

                    for(index = 0; index < length; ++index) {
                        i = intList.get(index);
                        ints[index] = i;
                    }

                    jsonReader.endArray();
                    exp.setVids(ints);
                } else if ("times".equals(key)) {
                    jsonReader.beginArray();
                    List<Integer> intList = new ArrayList();

                    int listVal;
                    while(jsonReader.hasNext()) {
                        listVal = jsonReader.nextInt();
                        intList.add(listVal);
                    }

                    int len = intList.size();
                    int[] ints = new int[len];

                    for(index = 0; index < len; ++index) {
                        i = intList.get(index);
                        ints[index] = i;
                    }

                    jsonReader.endArray();
                    exp.setTimes(ints);
                } else if ("delay".equals(key)) {
                    exp.setDelay(jsonReader.nextInt());
                } else {
                    // skipValue consumes nested objects and arrays whole, so unknown fields keep
                    // the reader aligned.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return exp;
        }
    }
}
