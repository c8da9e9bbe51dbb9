/*
 * Keeps one static ActivityResourceCallback; getCallback calls createCallback each time the cached
 * field is still null.
 */
package com.android.efix.external;

public class ResourceCallbackHolder {
    private static ActivityResourceCallback callback;

    public static ActivityResourceCallback getCallback() {
        if (callback == null) {
            callback = createCallback();
        }
        return callback;
    }

    private static ActivityResourceCallback createCallback() {
        return null;
    }
}
