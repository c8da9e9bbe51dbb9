/*
 * Content provider whose insert calls start background cleanup. Inserting at path a schedules a
 * cache clean and inserting at path b schedules a user-data clean. Each clean runs on the IO
 * thread pool, is marked done through SafeModeManager and is announced by a change notification on
 * the c path. initUri builds the authority from the package name plus ".SafeModeProvider",
 * registers the three paths in a UriMatcher and publishes baseUri, and attachInfo calls it once
 * the provider has its context. Query, update, delete and getType do nothing and return null or
 * zero.
 */
package com.valdanor.pinduoduo.safemode;

import android.app.PddActivityThread;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.valdanor.core.log.PddLogger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * description:进程安全锁独有的Provider，用于清除缓存和数据
 */
public class SafeModeProvider extends ContentProvider {

    public static final String TAG = "Pdd.SafeModeProvider";
    private static String CLASS_AUTHORITY;

    /**
     * Set last inside the lock; because it is volatile, a non-null value also publishes the
     * matcher and authority written before it.
     */
    private static volatile Uri baseUri;

    private static final int TYPE_CLEAR_CACHE = 1;

    private static final String CLEAR_CACHE_PATH = "a";

    private static final String CLEAR_USER_DATA_PATH = "b";

    private static final String CACHE_PATH = "c";

    /**
     * Maps paths a, b and c to codes 1, 2 and 3; any other URI gives NO_MATCH (-1) and falls to
     * insert's default branch.
     */
    private static UriMatcher uriMatcher;

    /**
     * Falls back to the application from PddActivityThread when context is null, and returns
     * without initialising if neither is available. The unlocked check skips the lock once baseUri
     * is set, and the re-check inside the lock covers two threads that both passed it.
     */
    public static void initUri(Context context) {
        if (context == null) {
            context = PddActivityThread.getApplication();
        }
        if (context == null || baseUri != null) {
            return;
        }
        synchronized (SafeModeProvider.class) {
            if (baseUri != null) {
                return;
            }
            CLASS_AUTHORITY = context.getPackageName() + ".SafeModeProvider";
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI(CLASS_AUTHORITY, CLEAR_CACHE_PATH, TYPE_CLEAR_CACHE);
            matcher.addURI(CLASS_AUTHORITY, CLEAR_USER_DATA_PATH, 2);
            matcher.addURI(CLASS_AUTHORITY, CACHE_PATH, 3);
            uriMatcher = matcher;
            baseUri = Uri.parse("content://" + CLASS_AUTHORITY);
        }
    }


    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // super.attachInfo must run first so that getContext() returns the attached context that
        // initUri needs.
        initUri(getContext());
        if (info != null) {
            PddLogger.info(TAG, "attachInfo " + info.authority);
        }
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int code = uriMatcher.match(uri);
        PddLogger.info(TAG, "insert uri " + uri + " type " + code);
        switch (code) {
            case TYPE_CLEAR_CACHE:
                scheduleCleanCache();
                break;
            case 2:
                scheduleCleanUserData();
                break;
            default:

                break;
        }
        // Fires as soon as the clean is scheduled, before the background work finishes; completion
        // is announced separately on the c path.
        notifyUriChanged(uri);
        return null;
    }

    public static Uri getCacheUri() {
        return Uri.parse("content://" + CLASS_AUTHORITY + "/" + CACHE_PATH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        return 0;
    }

    @Override
    public boolean onCreate() {

        return true;
    }


    private void scheduleCleanCache() {
        ThreadPool.getInstance().ioTask(ThreadBiz.HX, "SafeModeProvider#clean", new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                SafeModeCleaner.cleanCache(getContext());
                SafeModeManager manager = SafeModeManager.getInstance();
                manager.markCleaned(TYPE_CLEAR_CACHE);
                PddLogger.info(TAG, "cleanCache consume " + (System.currentTimeMillis() - time));
                notifyUriChanged(getCacheUri());
            }
        });
    }

    private void scheduleCleanUserData() {
        ThreadPool.getInstance().ioTask(ThreadBiz.HX, "SafeModeProvider#clean", new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                SafeModeCleaner.cleanUserData(getContext());
                SafeModeManager manager = SafeModeManager.getInstance();
                manager.markCleaned(2);
                PddLogger.info(TAG, "cleanUserData consume " + (System.currentTimeMillis() - time));
                notifyUriChanged(getCacheUri());
            }
        });
    }


    /**
     * Catches and logs any exception from notifyChange, so a failed notification cannot escape
     * insert or the background task; passing null as the observer skips none of the registered
     * observers.
     */
    private void notifyUriChanged(Uri uri) {
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            PddLogger.error(TAG, e);
        }
    }


}
