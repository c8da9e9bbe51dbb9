/*
 * Wraps FileProvider's entry points so that a failure inside FileProvider is logged instead of
 * reaching the caller. Each override first hands its arguments to EfixPatchProxy with a fixed id;
 * when the PatchResult reports isPatched, its result is returned and the FileProvider code is
 * skipped. Otherwise the super method runs inside a catch of Throwable, and a failure yields a
 * fallback: -1 for delete and update, an empty string for getType, and null for insert, both query
 * variants and openFile.
 */
package com.valdanor.station.biztools.image;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;

import java.io.FileNotFoundException;

/**
 * FileProvider 包保护
 */
public class StationFileProvider extends FileProvider {

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // attachInfo returns nothing, so only the isPatched flag matters here. A failure in
        // FileProvider's setup, such as its checks on how the provider is declared, is logged and
        // swallowed.
        if (EfixPatchProxy.dispatchTwoArgs(context, info, this, 204).isPatched) {
            return;
        }
        try {
            super.attachInfo(context, info);
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        PatchResult patchResult = EfixPatchProxy.dispatchThreeArgs(uri, selection, selectionArgs, this, 297);
        if (patchResult.isPatched) {
            // The patched result is cast to this method's return type; the other overrides follow
            // the same pattern, each with its own id and argument count.
            return (Integer) patchResult.result;
        }
        try {
            return super.delete(uri, selection, selectionArgs);
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
            // -1 marks a caught failure, which callers can tell apart from FileProvider's own
            // count of 0 or 1 deleted files.
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        PatchResult patchResult = EfixPatchProxy.dispatchOneArg(uri, this, 215);
        if (patchResult.isPatched) {
            return (String) patchResult.result;
        }
        try {
            return super.getType(uri);
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
            // On failure callers get an empty string instead of null, so a failed lookup looks
            // like an unknown type.
            return "";
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(uri, contentValues, this, 225);
        if (patchResult.isPatched) {
            return (Uri) patchResult.result;
        }
        // FileProvider does not support inserts and throws, so unless a patch handles the call,
        // this path always logs and returns null.
        try {
            return super.insert(uri, contentValues);
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        PatchResult patchResult = EfixPatchProxy.dispatchNoArgs(this, 206);
        if (patchResult.isPatched) {
            return (Boolean) patchResult.result;
        }
        try {
            super.onCreate();
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
        }
        return super.onCreate();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(uri, mode, this, 300);
        if (patchResult.isPatched) {
            return (ParcelFileDescriptor) patchResult.result;
        }
        try {
            return super.openFile(uri, mode);
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
            // A missing file is rethrown so callers still get the checked FileNotFoundException;
            // any other failure, such as an invalid mode string, becomes null.
            if (e instanceof FileNotFoundException) {
                throw e;
            } else {
                return null;
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] strings, Bundle queryArgs, CancellationSignal cancellationSignal) {
        // Bundle-based query variant; its failures return null, as in the projection-based variant
        // below.
        PatchResult patchResult = EfixPatchProxy.dispatchFourArgs(uri, strings, queryArgs, cancellationSignal, this, 210);
        if (patchResult.isPatched) {
            return (Cursor) patchResult.result;
        }
        try {
            return super.query(uri, strings, queryArgs, cancellationSignal);
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        PatchResult patchResult = EfixPatchProxy.dispatchFiveArgs(uri, projection, selection, selectionArgs, sortOrder, this, 213);
        if (patchResult.isPatched) {
            return (Cursor) patchResult.result;
        }
        try {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        PatchResult patchResult = EfixPatchProxy.dispatchFourArgs(uri, contentValues, selection, selectionArgs, this, 274);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        // FileProvider does not support updates and throws, so unless a patch handles the call,
        // this always logs and returns -1.
        try {
            return super.update(uri, contentValues, selection, selectionArgs);
        } catch (Throwable e) {
            Logger.e("StationFileProvider", e);
            return -1;
        }
    }
}
