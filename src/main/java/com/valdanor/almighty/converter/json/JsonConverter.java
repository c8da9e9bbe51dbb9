/*
 * A process-wide JSON converter slot. getInstance lazily creates a GsonConverter, using
 * double-checked locking on the volatile field. setInstance swaps in another implementation under
 * the same class lock.
 */
package com.valdanor.almighty.converter.json;

public abstract class JsonConverter {
    private static volatile JsonConverter instance;

    public static JsonConverter getInstance() {
        if (instance == null) {
            synchronized (JsonConverter.class) {
                if (instance == null) {
                    instance = new GsonConverter();
                }
            }
        }

        return instance;
    }

    /**
     * Affects only later getInstance calls. Passing null makes the next getInstance create a new
     * GsonConverter.
     */
    public static void setInstance(JsonConverter jsonConverter) {
        synchronized (JsonConverter.class) {
            instance = jsonConverter;
        }
    }

    public abstract <T> String toJson(T obj);

    public abstract <T> T fromJson(String json, Class<T> clazz);
}
