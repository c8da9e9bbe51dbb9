/*
 * Reads an image's EXIF attributes into a tag-to-value map, from either a file path or an
 * in-memory byte array. Both entry points build an ExifInterface and pass it to extractExifMap.
 * extractExifMap uses reflection to walk the public constants of ExifInterface, queries each one
 * as a tag name, and then strips any tags the caller listed for exclusion. Parse and reflection
 * failures are logged and give null.
 */
package com.valdanor.pinduoduo.common.upload.media;

import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 *@Description: 用于图片exif信息处理
 */
public class ImageExifUtils {
    /**
     * Returns null when the file cannot be opened or parsed, and otherwise the result of
     * extractExifMap.
     */
    public static Map<String, String> readExifFromPath(String imagePath, List<String> excludeExifTags) {
        try {
            final ExifInterface exif = new ExifInterface(imagePath);
            return extractExifMap(exif, excludeExifTags);
        } catch (Exception e) {
            Logger.i("Galerie.Upload.ImageExifUtils", "imagePath fail, error:" + e.toString());
        }

        return null;
    }

    public static Map<String, String> readExifFromBytes(byte[] imageBytes, List<String> excludeExifTags) {
        // The stream-based ExifInterface constructor exists only from API 24. Older devices
        // therefore get an empty map rather than null, while a failure on newer ones gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            InputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(imageBytes);
                final ExifInterface exif = new ExifInterface(inputStream);
                return extractExifMap(exif, excludeExifTags);
            } catch (Exception e) {
                Logger.i("Galerie.Upload.ImageExifUtils", "api over 24, imageBytes fail, error:" + e.toString());
            } finally {
                // Closing happens in finally so the stream is released on both the success path
                // and the exception path.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Logger.i("Galerie.Upload.ImageExifUtils", "api over 24, imageBytes fail, error:" + e.toString());
                    }
                }
            }

            return null;
        } else {
            // todo 可以写一份低于api24的exif解析，先用空替代
            return new HashMap<>();
        }
    }

    private static Map<String, String> extractExifMap(ExifInterface exifInterface, List<String> excludeExifTags) {
        Map exifMap = new HashMap();
        try {
            // Every public field is tried as a tag name, including constants that are not tags.
            // Any value that is not a tag present in the image makes getAttribute return null, and
            // that field is left out.
            final Field[] fields = ExifInterface.class.getFields();
            final int fieldLength = fields.length;
            Logger.i("Galerie.Upload.ImageExifUtils", "field length: " + fieldLength);
            if (fieldLength == 0) {
                return null;
            }
            for (Field field : fields) {
                if (!TextUtils.isEmpty(field.getName())) {
                    // The fields are static, so the argument passed to get does not act as an
                    // instance.
                    final String tagValue = field.get(ExifInterface.class).toString();
                    final String attribute = exifInterface.getAttribute(tagValue);
                    if (attribute != null) {
                        exifMap.put(tagValue, attribute);
                    }
                }
            }

            Logger.i("Galerie.Upload.ImageExifUtils", "origin exif map is " + exifMap);
        } catch (Exception e) {
            Logger.i("Galerie.Upload.ImageExifUtils", "create exifMap fail, error:" + e.toString());
            return null;
        }

        final int exifMapSize = NullSafeOps.safeMapSize(exifMap);
        Map<String, String> finalExifMap = new HashMap<>();
        // An empty map, or a call with no exclusions, is returned as the raw unfiltered map.
        if (exifMapSize == 0) {
            return exifMap;
        }
        if (excludeExifTags == null || NullSafeOps.safeListSize(excludeExifTags) == 0) {
            return exifMap;
        } else {
            final Iterator<String> iterator = NullSafeOps.safeListIterator(excludeExifTags);
            while (iterator.hasNext()) {
                // Each excluded tag is overwritten, or added, with a marker value, so the next
                // loop can drop it with one value check. For example, excluding "GPSLatitude" from
                // {Make=X, GPSLatitude=31} leaves {Make=X}.
                NullSafeOps.safeMapPut(exifMap, iterator.next(), "exclude_exif_sign");
            }

            for (Map.Entry<String, String> exif : (Set<Map.Entry<String, String>>) exifMap.entrySet()) {
                final String value = exif.getValue();
                // In this branch, entries with empty values are dropped as well as marked ones.
                if (!TextUtils.isEmpty(value) && !TextUtils.equals(value, "exclude_exif_sign")) {
                    NullSafeOps.safeMapPut(finalExifMap, exif.getKey(), value);
                }
            }

            return finalExifMap;
        }
    }
}
