/*
 * Resolves MIME types for upload files in two ways: by file extension, using a fixed lowercase
 * table, or by the signature bytes at the start of the content. getMimeType and getImageMimeType
 * share the extension lookup and differ only in their fallback, generic binary versus JPEG.
 * getMimeTypeFromFile reads the first six bytes of a file and hands them to detectImageMimeType.
 * That method recognises JPEG, BMP, PNG and GIF and returns null for anything else.
 */
package com.valdanor.pinduoduo.common.upload.media;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * @Description 媒体格式helper
 */
public class MediaTypeHelper {
    /**
     * Keys are lowercase extensions without the dot. The map is written once in the static block
     * and only read afterwards.
     */
    private static final Map<String, String> mimeTypes = new HashMap<>();

    static {
        NullSafeOps.safeMapPut(mimeTypes, "jpg", "image/jpeg");
        NullSafeOps.safeMapPut(mimeTypes, "jpeg", "image/jpeg");
        NullSafeOps.safeMapPut(mimeTypes, "png", "image/png");
        NullSafeOps.safeMapPut(mimeTypes, "gif", "image/gif");
        NullSafeOps.safeMapPut(mimeTypes, "bmp", "image/bmp");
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
        NullSafeOps.safeMapPut(mimeTypes, "asf", "video/x-ms-asf");
        NullSafeOps.safeMapPut(mimeTypes, "asx", "video/x-ms-asf");
        NullSafeOps.safeMapPut(mimeTypes, "avi", "video/avi");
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

    /**
     * Returns "application/octet-stream" for an empty path, a path without a usable extension, or
     * an extension not in the table.
     */
    public static String getMimeType(String path) {
        if (TextUtils.isEmpty(path)) {
            return "application/octet-stream";
        }

        final int extensionIndex = NullSafeOps.safeStringLastIndexOf(path, ".");
        // Requires a dot that is not the last character, so "photo." and "photo" both fall through
        // to the default. The last dot is the one used, so "a.tar.zip" yields "zip" and
        // application/zip.
        if (extensionIndex != -1 && extensionIndex < NullSafeOps.safeStringLength(path) - 1) {
            String extension = SafeOperations.safeSubstring(path, extensionIndex + 1).toLowerCase(Locale.ROOT);
            // The extension is lowercased before the lookup, so "JPG" matches "jpg".
            if (mimeTypes.containsKey(extension)) {
                final String mediaType = NullSafeOps.safeMapGet(mimeTypes, extension);
                Logger.i("Galerie.Upload.MediaTypeHelper", "mediaTypeHelper:" + mediaType);
                return mediaType;
            }
        }

        return "application/octet-stream";
    }

    /**
     * Uses the same lookup as getMimeType but defaults to "image/jpeg". A known non-image
     * extension such as "pdf" still returns its own type, application/pdf.
     */
    public static String getImageMimeType(String path) {
        if (TextUtils.isEmpty(path)) {
            return "image/jpeg";
        }

        final int extensionIndex = NullSafeOps.safeStringLastIndexOf(path, ".");
        if (extensionIndex != -1 && extensionIndex < NullSafeOps.safeStringLength(path) - 1) {
            String extension = SafeOperations.safeSubstring(path, extensionIndex + 1).toLowerCase(Locale.ROOT);
            if (mimeTypes.containsKey(extension)) {
                final String mediaType = NullSafeOps.safeMapGet(mimeTypes, extension);
                Logger.i("Galerie.Upload.MediaTypeHelper", "mediaTypeHelper:" + mediaType);
                return mediaType;
            }
        }

        return "image/jpeg";
    }

    /**
     * Packs the leading bytes big-endian into one int and compares it with known signatures.
     * Returns null when the array is empty, too short, or matches none of them.
     */
    public static String detectImageMimeType(byte[] fileBytes) {
        // Read the file signature (first few bytes)
        if (fileBytes.length > 0) {
            try {
                int currentCheckNum = 0;
                int fileBytesLength = fileBytes.length;
                // After two bytes the value holds bytes 0 and 1. For FF D8 it is 0xFFD8 and JPEG
                // is returned; for 42 4D it is 0x424D and BMP is returned.
                if (fileBytesLength >= 2) {
                    currentCheckNum <<= 8;
                    currentCheckNum |= fileBytes[0] & 0xFF;
                    currentCheckNum <<= 8;
                    currentCheckNum |= fileBytes[1] & 0xFF;
                    Logger.d("Galerie.Upload.MediaTypeHelper", "currentCheckNum:" + currentCheckNum);
                    if (currentCheckNum == 0xFFD8) {
                        return "image/jpeg";
                    }

                    if (currentCheckNum == 0x424D) {
                        return "image/bmp";
                    }
                }

                // Shifting in two more bytes keeps the first two, so the value now holds bytes 0
                // to 3. For 89 50 4E 47 this is 0x89504E47, a negative int with the same bits as
                // the literal, so the comparison matches.
                if (fileBytesLength >= 4) {
                    currentCheckNum <<= 8;
                    currentCheckNum |= fileBytes[2] & 0xFF;
                    currentCheckNum <<= 8;
                    currentCheckNum |= fileBytes[3] & 0xFF;
                    Logger.d("Galerie.Upload.MediaTypeHelper", "currentCheckNum:" + currentCheckNum);
                    if (currentCheckNum == 0x89504E47) {
                        return "image/png";
                    }
                }

                // Reuses the four-byte value built above, which is always filled here because six
                // bytes guarantee at least four.
                if (fileBytesLength >= 6) {
                    // PNG: 89 50 4E 47
                    // GIF: 47 49 46 38 37
                    // GIF: 47 49 46 38 39
                    if (currentCheckNum == 0x47494638) {
                        // Bytes 4 and 5 are packed into a separate int so the four-byte value
                        // stays intact. For 47 49 46 38 39 61 this gives 0x3961, and GIF is
                        // returned.
                        int currentCheckNumTemp = 0;
                        currentCheckNumTemp <<= 8;
                        currentCheckNumTemp |= fileBytes[4] & 0xFF;
                        currentCheckNumTemp <<= 8;
                        currentCheckNumTemp |= fileBytes[5] & 0xFF;
                        Logger.i("Galerie.Upload.MediaTypeHelper", "checkNumTemp:" + currentCheckNumTemp);
                        // 39a和37a的ASCII码
                        if (currentCheckNumTemp == 0x3961 || currentCheckNumTemp == 0x3761) {
                            return "image/gif";
                        }
                    }
                }


                // Add checks for other image types if needed
                Logger.i("Galerie.Upload.MediaTypeHelper", "cannot find mediaType, currentCheckNum:"+ currentCheckNum);
            } catch (Exception e) {
                // Any exception during the checks is logged, and the method falls through to
                // return null.
                Logger.e("Galerie.Upload.MediaTypeHelper", "inputStream error:" + e);
            }
        } else {
            Logger.i("Galerie.Upload.MediaTypeHelper", "image bytes illegal");
        }

        return null;
    }

    /**
     * Returns null for an empty path, an unreadable file, or content whose signature is not
     * recognised.
     */
    public static String getMimeTypeFromFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(path);
                // exif: 45 78 69 66 00 00
                // bmp: 42 4D 39D4
                byte[] results = new byte[6];
                // A single read fills up to six bytes, and when the file is shorter the rest stay
                // zero. An empty file (read returns -1) therefore leaves six zero bytes, for which
                // detectImageMimeType returns null.
                int length = inputStream.read(results);
                Logger.d("Galerie.Upload.MediaTypeHelper", "inputStream read length:" + length);
                // The whole six-byte buffer is passed whatever count was read, so detection sees
                // length 6 even for a two-byte file.
                return detectImageMimeType(results);
            } catch (Exception e) {
                Logger.e("Galerie.Upload.MediaTypeHelper", "inputStream error:" + e);
            } finally {
                // The stream is closed in finally on every path, and any failure while closing is
                // ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {

                    }
                }
            }

            return null;
        } else {
            Logger.i("Galerie.Upload.MediaTypeHelper", "image path illegal");
        }

        return null;
    }
}
