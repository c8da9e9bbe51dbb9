/*
 * Hands out a Gson whose behaviour depends on an AB flag: either a plain instance or one built
 * with a factory that inspects every object it has read. That check looks at the fields of the
 * result's runtime class that carry JsonNonNull. A null field without onlyMonitorWhenNull is
 * reported and aborts parsing with NonNullException. A null monitor-only field is reported to
 * marmot and noted, and a success cmt with those names follows once all fields pass. Each report
 * is gated by its own AB flag and otherwise only logged, and reflection errors surface as
 * IOException.
 */
package com.valdanor.pinduoduo.basekit.http.gmonitor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.PddLogger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GsonParseUtils {
    /**
     * Gson asks this factory for every type it adapts, so nested objects are checked as they are
     * read too, not only the top-level result.
     */
    private static final Gson strictGson = new GsonBuilder()
            .registerTypeAdapterFactory(new NonNullMonitorAdapter())
            .create();

    private static final Gson plainGson = new Gson();

    /**
     * The flag is read on every call with default false, so callers get plainGson unless the
     * experiment is on; hold the returned Gson only as long as a consistent choice is wanted.
     */
    public static Gson getGson() {
        if (AbTest.instance().isFlowControl("ab_gson_non_null_monitor_enabled_5670", false)) {
            return strictGson;
        } else {
            return plainGson;
        }
    }

    /**
     * On success the field tag holds the monitor-only names, for example "[a, b]" when a and b
     * were null; on failure it holds the single failing field name.
     */
    private static void reportNonNullCmt(String className, String field, boolean success, List<String> ignoreList) {
        if (AbTest.instance().isFlowControl("ab_report_gson_parsing_cmt_5350", false)) {
            HashMap<String, String> tagMap = new HashMap<>();
            SafeCalls.safePut(tagMap, "class", className);
            SafeCalls.safePut(tagMap, "field", success ? ignoreList.toString() : field);
            SafeCalls.safePut(tagMap, "status", success ? "success": "failed");
            ITracker.cmtKV().reportKv(10667L, tagMap);
        } else {
            PddLogger.info("GsonPauseUtils", "Don't hit ab, not report cmt. class:%s, field:%s, ignoreList:%s", className, field, ignoreList.toString());
        }
    }

    private static void reportNonNullMarmot(String className, String field, boolean isOnlyMonitor) {
        if (AbTest.instance().isFlowControl("ab_report_gson_parsing_marmot_5350", false)) {
            HashMap<String, String> map = new HashMap<>();
            SafeCalls.safePut(map, "class", className);
            SafeCalls.safePut(map, "field", field);
            SafeCalls.safePut(map, "only_monitor", String.valueOf(isOnlyMonitor));
            ITracker.error().module(30373).errorCode(1001).payload(map).track();
        } else {
            PddLogger.info("GsonPauseUtils", "Don't hit ab, not report marmot. class:%s, field:%s", className, field);
        }
    }

    static class NonNullMonitorAdapter implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Taking the delegate that skips this factory keeps the wrapper from wrapping itself
            // and recursing on the same type.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // Parsing finishes before any check, so a failing check discards an already
                    // built object.
                    T object = delegate.read(in);
                    try {
                        // A JSON null yields a null result, which is returned without any field
                        // check or report.
                        if (object == null) {
                            PddLogger.info("GsonPauseUtils", "object is null, not monitor.");
                            return null;
                        }

                        Class<?> clazz = object.getClass();

                        if (clazz.isPrimitive() || clazz.equals(String.class)) {
                            return object;
                        }

                        // Only fields declared on the runtime class itself are seen; annotated
                        // fields inherited from a superclass are not checked.
                        Field[] fields = clazz.getDeclaredFields();

                        List<String> ignoreList = new ArrayList<>();

                        for (Field field : fields) {
                            JsonNonNull annotation = field.getAnnotation(JsonNonNull.class);
                            if (annotation != null) {
                                // Needed to read private fields; if access is refused the
                                // exception falls into the generic catch and becomes an
                                // IOException.
                                field.setAccessible(true);
                                if (field.get(object) == null) {
                                    if (!annotation.onlyMonitorWhenNull()) {
                                        reportNonNullCmt(clazz.getName(), field.getName(), false, ignoreList);
                                        reportNonNullMarmot(clazz.getName(), field.getName(), false);
                                        // Checking stops at the first required null, so later
                                        // fields are neither checked nor reported, and no success
                                        // cmt is sent.
                                        throw new NonNullException("Field " + field.getName() + " is null in " + clazz.getName());
                                    } else {
                                        ignoreList.add(field.getName());
                                        // this field should report
                                        reportNonNullMarmot(clazz.getName(), field.getName(), true);
                                    }
                                }
                            }
                        }
                        // Sent for every non-null object checked, even one with no annotated
                        // fields, in which case the list is empty.
                        reportNonNullCmt(clazz.getName(), "", true, ignoreList);
                    } catch (NonNullException e) {
                        // Rethrown unchanged so the generic catch below does not wrap it into an
                        // IOException.
                        throw e;
                    } catch (Exception e) {
                        PddLogger.info("GsonPauseUtils", "Check field error:" + SafeCalls.throwableToString(e));
                        throw new IOException(e);
                    }

                    return object;
                }
            };
        }
    }
}
