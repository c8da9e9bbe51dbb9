/*
 * Content provider used only to broadcast changes: insert, update and delete store nothing and
 * just call notifyChange on the given URI. That notification reaches AuthChangeObserver instances
 * registered on the base URI with descendants. The static block builds the authority from the
 * application's package name plus ".AuthNotify" and derives the account (/b) and id (/a) URIs from
 * it. Queries and type lookups return null.
 */
package com.melvetor.android.common.auth;

import android.app.PddActivityThread;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class AuthNotifyProvider extends ContentProvider {
    private static String authority = "";
    private static Uri baseUri;
    private static Uri accountUri;
    private static Uri pddIdUri;

    static {
        // Runs once at class load and reads the application from PddActivityThread at that moment;
        // the URIs do not change afterwards.
        authority = NullSafeOps.safeGetPackageName(PddActivityThread.getApplication()) + ".AuthNotify";
        baseUri = Uri.parse("content://" + authority);
        accountUri = Uri.withAppendedPath(baseUri, "b");
        pddIdUri = Uri.withAppendedPath(baseUri, "a");
    }

    public static Uri getBaseUri() {
        return baseUri;
    }

    public AuthNotifyProvider() {
    }

    /**
     * Failures in notifyChange, such as a null context, are caught, logged and passed to
     * PDDUser.reportError instead of reaching the caller.
     */
    private void notifyUriChanged(Uri uri) {
        try {
            this.getContext().getContentResolver().notifyChange(uri, null);
        } catch (Throwable ex) {
            Logger.i("AuthNotifyProvider", ex);
            PDDUser.reportError("safeNotify error", ex, 47003);
        }
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored; the call only triggers observers and returns no row URI.
        notifyUriChanged(uri);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        notifyUriChanged(uri);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        notifyUriChanged(uri);
        return 0;
    }
}
