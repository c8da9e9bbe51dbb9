/*
 * Wraps the support-library FileProvider so that each URI operation is screened by a path check,
 * may be reported, and has its exceptions caught. isUriValid splits the encoded path into a first
 * segment (the key) and the remainder (a file path), then canonicalizes the remainder and applies
 * a rule chosen by the key. Delete also has to pass isDeleteAllowed. Insert, update, openFile,
 * delete and both query overloads validate, report, then either refuse with null or -1 or delegate
 * to super. Throwables from the superclass become the same refusal values, except a
 * FileNotFoundException from openFile, which is rethrown.
 */
package com.valdanor.pinduoduo.permission.fileprovider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class PDDFileProvider extends FileProvider {

    private static final String TAG = "PDDFileProvider";
    /**
     * Flag keys read through StartupAbHelper; each default is given at its call site, not here.
     */
    static final String AB_DELETE_JSSUP = "ab_permission_file_provider_delete_jump_6170";
    static final String AB_DISABLE_REPORT = "ab_permission_disable_file_provider_submit_6260";
    private static final String AB_ONCREATE_ERROR_FALSE = "ab_permission_on_create_6320";

    /**
     * Returns false for an empty path or any exception, returns true for a single-segment path or
     * an unrecognised key, and otherwise tests the canonical file path.
     */
    private static boolean isUriValid(Uri uri) {
        String path = uri.getEncodedPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Index 1 skips the leading '/' of the encoded path; the next '/' ends the key, e.g.
        // "/pdd_files/a.apk" gives key "pdd_files" and file path "a.apk".
        int start = 1;
        int secondIndex = path.indexOf('/', start);
        if (secondIndex < 0) {
            return true;
        }
        String key = Uri.decode(SafeOperations.safeSubstringRange(path, start, secondIndex));
        String filePath = Uri.decode(SafeOperations.safeSubstring(path, secondIndex + 1));
        try {
            if ("pdd_files".equals(key)) {
                // The file path is relative, so getCanonicalPath resolves it against the process
                // working directory and collapses ".." segments before the tests run; with working
                // directory "/", "x/../a.apk" becomes "/a.apk".
                String tmp = new File(filePath).getCanonicalPath();
                Logger.d(TAG, "checkUri: filePath : " + tmp);
                // Accepts an .apk that is a single entry directly under the root ("/a.apk") or
                // lies under "/upgrade/"; "/other/a.apk" fails.
                return tmp.endsWith(".apk") && (!tmp.substring(1).contains("/") || tmp.startsWith("/upgrade/"));
            }
            if ("pdd_root".equals(key)) {
                String tmp = new File(filePath).getCanonicalPath();
                Logger.d(TAG, "checkRootUri: tmp: " + tmp);
                // Requires the canonical path to lie under "/storage/"; the length check rejects a
                // bare "/".
                return tmp.length() >= 2 && tmp.substring(1).startsWith("storage/");
            }
            if ("pdd_photo".equals(key)) {
                String tmp = new File(filePath).getCanonicalPath();
                // Only a .jpg directly under the root passes, e.g. "/p.jpg" but not "/d/p.jpg".
                return tmp.endsWith(".jpg") && !tmp.substring(1).contains("/");
            }
            return true;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return false;
    }

    /**
     * When the delete flag is on (default off), every delete passes here. Otherwise, any canonical
     * path ending in ".jpg" is refused whatever its key, an empty path is refused, and a
     * single-segment path is allowed.
     */
    private static boolean isDeleteAllowed(Uri uri) {
        if (StartupAbHelper.getAb(AB_DELETE_JSSUP, false)) {
            return true;
        }

        String path = uri.getEncodedPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        int start = 1;
        int secondIndex = path.indexOf('/', start);
        if (secondIndex < 0) {
            return true;
        }
        String filePath = Uri.decode(SafeOperations.safeSubstring(path, secondIndex + 1));
        try {
            return !new File(filePath).getCanonicalPath().endsWith(".jpg");
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return false;
    }

    /**
     * Sends nothing while the report-disable flag is true, which is its default, and nothing for
     * Uri.EMPTY.
     */
    private static void reportUriAccess(String action, Uri uri, boolean rootUriValid) {
        if (StartupAbHelper.getAb(AB_DISABLE_REPORT, true)) {
            return;
        }
        if (!Uri.EMPTY.equals(uri)) {
            HashMap<String, String> tags = new HashMap<>();
            NullSafeOps.safeHashMapPut(tags, "action", action);
            NullSafeOps.safeHashMapPut(tags, "uri", uri.getEncodedPath());
            // is_valid recomputes isUriValid, while root_is_valid is the caller's value; every
            // shown caller passes that same check's result, so the two tags agree.
            NullSafeOps.safeHashMapPut(tags, "is_valid", Boolean.toString(isUriValid(uri)));
            NullSafeOps.safeHashMapPut(tags, "root_is_valid", Boolean.toString(rootUriValid));
            // The same map serves as both tags and extras of a custom report under a fixed id.
            ITracker.PMMReport().report(new CustomReport.CustomReportBuilder()
                        .setReportId(91266L)
                        .setTags(tags)
                        .setExtras(tags)
                        .build());
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // A Throwable from the superclass setup is logged instead of propagated, so attaching the
        // provider does not crash the process.
        try {
            super.attachInfo(context, info);
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // Both checks run before the report, so refused deletes are reported too; -1 signals
            // refusal or failure.
            boolean rootUriValid = isUriValid(uri);
            boolean deleteAllowed = isDeleteAllowed(uri);
            reportUriAccess("delete", uri, rootUriValid);
            if (!rootUriValid || !deleteAllowed) {
                return -1;
            }
            return super.delete(uri, selection, selectionArgs);
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        try {
            // On failure an empty string is returned, never null.
            return super.getType(uri);
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            boolean rootUriValid = isUriValid(uri);
            reportUriAccess("insert", uri, rootUriValid);
            if (!rootUriValid) {
                return null;
            }
            // The library FileProvider rejects inserts by throwing, and the catch below turns that
            // into null.
            return super.insert(uri, values);
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        try {
            return super.onCreate();
        } catch (Throwable e) {
            Logger.e(TAG, e);
            // With the flag on (default), a failed creation returns false. With it off, control
            // falls through and super.onCreate runs again, and a second exception then propagates.
            if (StartupAbHelper.getAb(AB_ONCREATE_ERROR_FALSE, true)) {
                return false;
            }
        }
        return super.onCreate();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            boolean rootUriValid = isUriValid(uri);
            reportUriAccess("openFile", uri, rootUriValid);
            if (!rootUriValid) {
                return null;
            }
            // Uses the same screening as the other operations, but a refused URI yields null here
            // rather than an exception.
            return super.openFile(uri, mode);
        } catch (Throwable e) {
            Logger.e(TAG, e);
            if (e instanceof FileNotFoundException) {
                // A FileNotFoundException is rethrown so callers keep the library's not-found
                // signal; any other Throwable becomes null.
                throw e;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        try {
            // An empty path returns null before validation, so such queries are never reported.
            if (TextUtils.isEmpty(uri.getEncodedPath())) {
                return null;
            }
            boolean rootUriValid = isUriValid(uri);
            reportUriAccess("query", uri, rootUriValid);
            if (!rootUriValid) {
                return null;
            }
            return super.query(uri, projection, queryArgs, cancellationSignal);
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            if (TextUtils.isEmpty(url.getEncodedPath())) {
                return null;
            }
            boolean rootUriValid = isUriValid(url);
            // Tagged "query2" so reports can tell this overload from the Bundle-based one.
            reportUriAccess("query2", url, rootUriValid);
            if (!rootUriValid) {
                return null;
            }
            return super.query(url, projection, selection, selectionArgs, sortOrder);
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            boolean rootUriValid = isUriValid(uri);
            reportUriAccess("update", uri, rootUriValid);
            if (!rootUriValid) {
                return -1;
            }
            // As with insert, the library rejects updates by throwing; the catch maps that to -1.
            return super.update(uri, values, selection, selectionArgs);
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return -1;
    }
}
