/*
 * Turns objects into JSON with one shared Gson instance, returning an empty string for null input
 * or when serialization throws.
 */
package xmg.mobilebase.json;

import com.google.gson.Gson;

public class GsonUtils{

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        if (object == null) {
            return "";
        }

        try {
            return gson.toJson(object);
        } catch (Exception e) {
            return "";
        }
    }

}
