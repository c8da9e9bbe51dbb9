/*
 * Resolves a content, file or scheme-less Uri to a file-system path string by trying a chain of
 * fallbacks and stopping at the first non-null result. getPathFromUri first tries getRealFilePath.
 * On API 19 and above, for document Uris, it then decodes the document id according to the
 * provider authority. After that it tries getFileFromContentUri, and finally a fallback chosen by
 * scheme. The private query helpers share one pattern: read the data column from the content
 * resolver, close the cursor in finally, and turn any exception into a logged null.
 */
package com.valdanor.station.uikit.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.storage.EnvironmentUtils;

public class UriUtil {
    /**
     * Authority strings compared against Uri.getAuthority() to decide how a document id is
     * decoded; they are public static fields read on every call.
     */
    public static String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    public static String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    public static String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";
    public static String PHOTOS_AUTHORITY = "com.google.android.apps.photos.content";

    /**
     * Returns null for a null context or Uri, and when every strategy fails; because each step
     * returns as soon as it yields a non-null path, earlier steps always take priority over later
     * ones.
     */
    public static String getPathFromUri(Context context, Uri imageUri) {
        if (context == null || imageUri == null) {
            Logger.i("UriUtil", "context or imageUri is null, context:" + context + ", imageUri:" + imageUri);
            return null;
        }
        String path = getRealFilePath(context, imageUri);
        Logger.i("UriUtil", "getRealFilePath, path:" + path + ", imageUri:" + imageUri);
        if (path != null) {
            return path;
        }
        // Document Uris carry an opaque document id rather than a path, so the id is decoded per
        // provider; an exception inside any branch is logged and control falls through to the
        // generic steps below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, imageUri)) {
            Logger.i("UriUtil", "sdk >= 19 && isDocumentUri");
            if (isExternalStorageDocument(imageUri)) {
                try {
                    String docId = DocumentsContract.getDocumentId(imageUri);
                    // External storage ids have the form volume:relative, e.g. primary:DCIM/a.jpg
                    // becomes the external storage path plus /DCIM/a.jpg; ids for any other volume
                    // fall through without returning.
                    String[] split = docId.split(":");
                    String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        String pathTemp = EnvironmentUtils.getExternalStoragePath() + "/" + split[1];
                        Logger.i("UriUtil", "isExternalStorageDocument, path:" + pathTemp + ", type:" + type + ", docId:" + docId);
                        return pathTemp;
                    }

                } catch (Exception e) {
                    Logger.e("UriUtil", e);
                }
            } else if (isDownloadsDocument(imageUri)) {
                try {
                    String docId = DocumentsContract.getDocumentId(imageUri);
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            NumberUtils2.parseLong(docId));
                    String pathTemp = queryFilePath(context, contentUri, null, null);
                    Logger.i("UriUtil", "isDownloadsDocument, path:" + pathTemp + ", contentUri:" + contentUri + ", id:" + docId);
                    if (pathTemp != null) {
                        return pathTemp;
                    }
                } catch (Exception e) {
                    Logger.e("UriUtil", e);
                }
            } else if (isMediaDocument(imageUri)) {
                try {
                    String docId = DocumentsContract.getDocumentId(imageUri);
                    // Media ids have the form type:rowId, e.g. image:57 queries the external
                    // images table with _id=57; types other than image, video and audio leave
                    // contentUri null.
                    String[] split = docId.split(":");
                    String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    String pathTemp = queryFilePath(context, contentUri, "_id=?", new String[]{split[1]});
                    Logger.i("UriUtil", "isMediaDocument, path:" + pathTemp + ", type:" + type + ", selectionArgs:" + split[1] + ", contentUri:" + contentUri + ", docId:" + docId);
                    if (pathTemp != null) {
                        return pathTemp;
                    }
                } catch (Exception e) {
                    Logger.e("UriUtil", e);
                }
            }
        }
        // Reached for non-document Uris and for document branches that threw, fell through or
        // found no row.
        path = getFileFromContentUri(context, imageUri);
        Logger.i("UriUtil", "getFileFromContentUri, path:" + path + ", imageUri:" + imageUri);
        if (path != null) {
            return path;
        }
        if (NullSafeOps.safeStringEqualsIgnoreCase("content", imageUri.getScheme())) {
            Logger.i("UriUtil", "imageUri's scheme equalsIgnoreCase content");
            // For the PHOTOS_AUTHORITY provider the last path segment is returned as the path,
            // without any query.
            if (isGooglePhotosUri(imageUri)) {
                path = imageUri.getLastPathSegment();
                Logger.i("UriUtil", "isGooglePhotosUri, path:" + path + ", imageUri:" + imageUri);
                return path;
            }
            // Any other content Uri gets a direct _data query, and its result, null included, ends
            // the chain.
            path = queryFilePath(context, imageUri, null, null);
            Logger.i("UriUtil", "is not GooglePhotosUri, path:" + path + ", imageUri:" + imageUri);
            return path;
        } else if (NullSafeOps.safeStringEqualsIgnoreCase("file", imageUri.getScheme())) {
            path = imageUri.getPath();
            Logger.i("UriUtil", "imageUri's scheme equalsIgnoreCase file, path:" + path + ", imageUri:" + imageUri);
            return path;
        }
        // Reached for schemes other than content and file, e.g. a scheme-less Uri whose getPath()
        // was null.
        Logger.i("UriUtil", "fail to get path, imageUri:" + imageUri);
        return null;
    }

    /**
     * 获取真实路径
     */
    private static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) {
            return null;
        }
        // A missing scheme is treated like file and the Uri path is returned as is, e.g.
        // /sdcard/a.jpg yields /sdcard/a.jpg.
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
            Logger.i("UriUtil", "getRealFilePath, scheme is null, data:" + data);
        } else if (NullSafeOps.safeStringEquals("file", scheme)) {
            data = uri.getPath();
            Logger.i("UriUtil", "getRealFilePath, scheme is file, data:" + data);
        } else if (NullSafeOps.safeStringEquals("content", scheme)) {
            // Only the DATA column is projected; if the provider lacks it, getColumnIndex gives -1
            // and data stays null instead of throwing.
            String[] proj = {MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (columnIndex > -1) {
                        data = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
                Logger.e("UriUtil", e);
            } finally {
                // Closing in finally releases the cursor whether the query found a row, found none
                // or threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
            Logger.i("UriUtil", "getRealFilePath, scheme is content, data:" + data);
        }
        return data;
    }

    /**
     * Reads the _data column of the first matching row; getColumnIndexOrThrow makes a missing
     * column throw, and the catch turns that and any other query failure into null, as does an
     * empty result.
     */
    private static String queryFilePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {"_data"};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            Logger.e("UriUtil", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Each of these four predicates compares the Uri's authority with one of the public authority
     * fields above.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return NullSafeOps.safeStringEquals(EXTERNAL_STORAGE_AUTHORITY, uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return NullSafeOps.safeStringEquals(DOWNLOADS_AUTHORITY, uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return NullSafeOps.safeStringEquals(MEDIA_DOCUMENTS_AUTHORITY, uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return NullSafeOps.safeStringEquals(PHOTOS_AUTHORITY, uri.getAuthority());
    }

    /**
     * 从 content:// 形式的 Uri 查询文件路径
     */
    private static String getFileFromContentUri(Context context, Uri uri) {
        if (uri == null) {
            Logger.i("UriUtil", "getFileFromContentUri url is null");
            return null;
        }
        String filePath;
        // DISPLAY_NAME is projected, but only the DATA column at index 0 is read.
        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri,
                    filePathColumn, null, null, null);
            if (cursor == null) {
                Logger.i("UriUtil", "getFileFromContentUri url is null");
                return null;
            }
            // On an empty cursor the read below throws, and the catch turns that into a null
            // result.
            cursor.moveToFirst();

            filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            Logger.i("UriUtil", "getFileFromContentUri filePath:" + filePath);
        } catch (Exception e) {
            Logger.e("UriUtil", e);
            Logger.i("UriUtil", "getFileFromContentUri url is null");
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }
}
