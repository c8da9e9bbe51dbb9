/*
 * Maps a file path to a MIME type by its extension, using a static table filled once when the
 * class loads. getMimeType takes the text after the last dot, lowercases it and looks it up. A
 * null or empty path, a path with no dot, a trailing dot or an unknown extension all give
 * application/octet-stream. Each match is logged before it is returned.
 */
package com.valdanor.station.biztools.utils;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaTypeHelper {
    /**
     * Keys are lowercase extensions without the dot; several keys share one value, such as jpg and
     * jpeg, or mpeg, mpg and mpv.
     */
    private static final Map<String, String> mimeTypes = new HashMap<>();

    static {
        //图片
        NullSafeOps.safeMapPut(mimeTypes, "jpg", "image/jpeg");
        // Putting an existing key again would replace its earlier value, so each extension appears
        // only once in this block.
        NullSafeOps.safeMapPut(mimeTypes, "jpeg", "image/jpeg");
        NullSafeOps.safeMapPut(mimeTypes, "png", "image/png");
        NullSafeOps.safeMapPut(mimeTypes, "gif", "image/gif");

        NullSafeOps.safeMapPut(mimeTypes, "txt", "text/plain");
        NullSafeOps.safeMapPut(mimeTypes, "aac", "audio/aac");
        NullSafeOps.safeMapPut(mimeTypes, "amr", "audio/amr");
        NullSafeOps.safeMapPut(mimeTypes, "mp4", "video/mp4");
        NullSafeOps.safeMapPut(mimeTypes, "json", "application/json");
        NullSafeOps.safeMapPut(mimeTypes, "pdf", "application/pdf");
        NullSafeOps.safeMapPut(mimeTypes, "zip", "application/zip");
        NullSafeOps.safeMapPut(mimeTypes, "rar", "application/x-rar");
        NullSafeOps.safeMapPut(mimeTypes, "7z", "application/x-7z-compressed");
        NullSafeOps.safeMapPut(mimeTypes, "mp3", "audio/mp3");

        //视频
        NullSafeOps.safeMapPut(mimeTypes, "asf", "video/x-ms-asf");
        NullSafeOps.safeMapPut(mimeTypes, "asx", "video/x-ms-asf");
        NullSafeOps.safeMapPut(mimeTypes, "avi", "video/avi");
        // This key is lowercase, like every other key, so "a.ivf" matches it.
        NullSafeOps.safeMapPut(mimeTypes, "ivf", "video/x-ivf");
        NullSafeOps.safeMapPut(mimeTypes, "m1v", "video/x-mpeg");
        NullSafeOps.safeMapPut(mimeTypes, "m2v", "video/x-mpeg");
        NullSafeOps.safeMapPut(mimeTypes, "m4e", "video/mpeg4");
        NullSafeOps.safeMapPut(mimeTypes, "movie", "video/x-sgi-movie");
        NullSafeOps.safeMapPut(mimeTypes, "mp2v", "video/mpeg");
        NullSafeOps.safeMapPut(mimeTypes, "mpa", "video/x-mpg");
        NullSafeOps.safeMapPut(mimeTypes, "mpe", "video/x-mpeg");
        NullSafeOps.safeMapPut(mimeTypes, "mpeg", "video/mpg");
        NullSafeOps.safeMapPut(mimeTypes, "mpg", "video/mpg");
        NullSafeOps.safeMapPut(mimeTypes, "mps", "video/x-mpeg");
        NullSafeOps.safeMapPut(mimeTypes, "mpv", "video/mpg");
        NullSafeOps.safeMapPut(mimeTypes, "mpv2", "video/mpeg");
        NullSafeOps.safeMapPut(mimeTypes, "rv", "video/vnd.rn-realvideo");
        NullSafeOps.safeMapPut(mimeTypes, "wm", "video/x-ms-wm");
        NullSafeOps.safeMapPut(mimeTypes, "wmv", "video/x-ms-wmv");
        NullSafeOps.safeMapPut(mimeTypes, "wmx", "video/x-ms-wmx");
        NullSafeOps.safeMapPut(mimeTypes, "wvx", "video/x-ms-wvx");
        NullSafeOps.safeMapPut(mimeTypes, "qt", "video/quicktime");
        NullSafeOps.safeMapPut(mimeTypes, "mov", "video/quicktime");
        NullSafeOps.safeMapPut(mimeTypes, "flv", "video/x-flv");
    }

    public static String getMimeType(String path) {
        if (TextUtils.isEmpty(path)) return "application/octet-stream";
        // Only the last dot counts, and the path is not split on separators: archive.tar.gz gives
        // gz and dir.v2/file gives v2/file, and neither is in the table.
        int index = NullSafeOps.safeStringLastIndexOf(path, ".");
        // The second test rejects a trailing dot: for name. the length is 5 and the index 4, and 4
        // < 4 is false.
        if (index != -1 && index < NullSafeOps.safeStringLength(path) - 1) {
            String key = SafeOperations.safeSubstring(path, index + 1).toLowerCase(Locale.ROOT);
            // The extension is lowercased before the lookup, so "photo.JPG" matches "jpg".
            if (mimeTypes.containsKey(key)) {
                String mimeType = (String) NullSafeOps.safeMapGet(mimeTypes, key);
                Logger.i("StationMediaTypeHelper", "mediaTypeHelper: %s", mimeType);
                return mimeType;
            }
        }

        return "application/octet-stream";
    }
}
