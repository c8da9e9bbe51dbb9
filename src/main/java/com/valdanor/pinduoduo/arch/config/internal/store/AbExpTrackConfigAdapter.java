/*
 * Streams one JSON object into an AbExpTrackConfigModel, reading the keys one at a time and
 * calling the matching setter for each. Nested objects are handed to AbExpTrackModelAdapter,
 * GroupAdapter and ExpAdapter, and unknown keys are skipped. A key that appears twice ends with
 * the later value, because each setter overwrites; a key that never appears leaves the field at
 * null or 0.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.stream.JsonReader;
import com.valdanor.mobile.pddjson_annotation.JsonAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AbExpTrackConfigAdapter implements JsonAdapter<AbExpTrackConfigModel> {
    /**
     * Reads from json
     *
     * @param reader    Json reader
     * @return ABExpTrackConfigModel
     * @throws IOException IOError
     */
    @Override
    public AbExpTrackConfigModel read(JsonReader reader) throws IOException {
        // A null reader yields a null model instead of an exception.
        if (reader == null) {
            return null;
        }

        AbExpTrackConfigModel store = new AbExpTrackConfigModel();
        // Gson's beginObject throws IllegalStateException when the next token is not an object,
        // for example a JSON null in an array.
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            // nextString also accepts a bare number, so "exp_id": 123 is stored as "123". A JSON
            // null here throws instead.
            if ("exp_id".equals(fieldName)) {
                store.setExpId(reader.nextString());
            } else if ("key".equals(fieldName)) {
                store.setKey(reader.nextString());
            } else if ("match_log".equals(fieldName)) {
                // Each array element is read by a fresh AbExpTrackModelAdapter. The setter runs
                // once the list is complete, before endArray closes the array.
                reader.beginArray();

                List<AbExpTrackModel> object = new ArrayList<>();

                while (reader.hasNext()) {
                    object.add(new AbExpTrackModelAdapter().read(reader));
                }

                store.setMatchLog(object);


                reader.endArray();
            } else if ("related_flag".equals(fieldName)) {
                reader.beginArray();

                List<String> object = new ArrayList<>();

                while (reader.hasNext()) {
                    object.add(reader.nextString());
                }

                store.setRelatedFlags(object);


                reader.endArray();
            } else if ("track_type".equals(fieldName)) {
                // Gson's nextInt accepts a quoted integer, so "3" becomes 3, but a value such as
                // 3.5 throws NumberFormatException.
                store.setTrackType(reader.nextInt());
            } else if ("frequency".equals(fieldName)) {
                store.setFrequency(reader.nextInt());
            } else if ("manual_track".equals(fieldName)) {
                store.setManualTrack(reader.nextInt());
            } else if ("pmm".equals(fieldName)) {
                // The pmm, cmt and pmm_error arrays are read the same way, each element through a
                // new GroupAdapter.
                reader.beginArray();

                List<AbExpTrackConfigModel.ExpGroup> object = new ArrayList<>();

                while (reader.hasNext()) {
                    object.add(new GroupAdapter().readGroup(reader));
                }

                store.setPmm(object);


                reader.endArray();
            } else if ("cmt".equals(fieldName)) {
                reader.beginArray();

                List<AbExpTrackConfigModel.ExpGroup> object = new ArrayList<>();

                while (reader.hasNext()) {
                    object.add(new GroupAdapter().readGroup(reader));
                }

                store.setCmt(object);


                reader.endArray();
            } else if ("pmm_error".equals(fieldName)) {
                reader.beginArray();

                List<AbExpTrackConfigModel.ExpGroup> object = new ArrayList<>();

                while (reader.hasNext()) {
                    object.add(new GroupAdapter().readGroup(reader));
                }

                store.setPmmError(object);


                reader.endArray();
            } else if ("report_strategy".equals(fieldName)) {
                reader.beginArray();

                List<AbExpTrackConfigModel.ReportStrategy> object = new ArrayList<>();

                while (reader.hasNext()) {
                    object.add(new ExpAdapter().readExp(reader));
                }

                store.setReportStrategy(object);


                reader.endArray();
            } else {
                // skipValue consumes the whole value, including any nested object or array, so
                // unknown keys cannot break the loop.
                reader.skipValue();
            }

            continue;
        }

        reader.endObject();
        return store;
    }
}
