/*
 * Gathers app facts from the package manager, manifest metadata, entries in the installed APK's
 * signature block and the init config, wiring each as a memoized supplier or Valuable chain in the
 * constructor so that nothing is read until a getter asks. The constructor registers a
 * ForegroundTracker that shares the listener list used by addListener and removeListener. Getters
 * read only their own supplier, and several chains share the signature source.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.arch.foundation.internal.signing.SignatureEntry;
import com.valdanor.pinduoduo.arch.foundation.internal.util.SignatureReader;
import com.valdanor.pinduoduo.arch.foundation.scheduler.Valuable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppToolsImpl extends AbstractAppTools {

    /**
     * Keys into the SparseArray returned by SignatureReader.read; the entry under VERSION_KEY_ID
     * feeds subTypeOf.
     */
    private static int VERSION_KEY_ID = 677589269;
    /**
     * Key of the entry whose content is parsed as the signature JSON.
     */
    private static int SIGNATURE_KEY_ID = 419652935;

    /**
     * application instance
     */
    private final Application application;
    private final Foundation.InitConfig config;
    private final Supplier<Bundle> metaData;
    private final ForegroundTracker foregroundTracker;
    private final List<AppTools.StateListener> listeners;

    /**
     * Android application sub type
     */
    private final Supplier<String> subType;
    /**
     * Android app internal compile number
     */
    private final Supplier<Long> internalNo;

    private final Valuable<JSONObject> signatureJson;
    private final Valuable<String> signatureVersion;

    private final Supplier<String> version;
    private final Supplier<Integer> buildNo;
    private final Supplier<String> processName;

    public AppToolsImpl(Foundation.ExceptionHandler exceptionHandler, Application application, Foundation.InitConfig config) {
        this.application = application;
        this.config = config;
        // A copy-on-write list lets listeners be added or removed from any thread while the
        // tracker walks it.
        this.listeners = new CopyOnWriteArrayList<>();
        this.foregroundTracker = new ForegroundTracker(listeners);
        // Registration happens immediately, so activities started before this constructor runs are
        // never counted by isForeground.
        application.registerActivityLifecycleCallbacks(foregroundTracker);

        Valuable<ApplicationInfo> applicationInfo = Valuable.of(() -> readApplicationInfo(application));
        Valuable<PackageInfo> packageInfo = Valuable.of(() -> readPackageInfo(application));

        metaData = Lazies.memoize(() -> readMetaData(applicationInfo));
        subType = Lazies.memoize(this::readSubType);
        internalNo = Lazies.memoize(this::readInternalNo);

        // A failed read is reported to the exception handler and replaced by an empty array, so
        // signatureJson becomes an empty object and the channel resolves to "UNKNOWN" through
        // optString's default.
        Valuable<SparseArray<SignatureEntry>> signatures = Valuable.of(() -> readSignatures(application))
                .recover(error -> reportSignatureError(exceptionHandler, error));
        signatureJson = signatures.map(AppToolsImpl::signatureJsonOf).cached();
        signatureVersion = signatures.map(AppToolsImpl::subTypeOf).cached();

        // Feeds getLegacyId and the inherited getProcessName, which fall back to "UNKNOWN" on any
        // failure.
        this.pluginInfo = signatureJson.map(AppToolsImpl::channelOf).cached();

        // Version name and build number prefer config values over package info; see resolveVersion
        // and resolveBuildNo.
        version = Lazies.memoize(() -> resolveVersion(config, packageInfo));
        buildNo = Lazies.memoize(() -> resolveBuildNo(config, packageInfo));

        // Calls the static one-argument getProcessName below, not the inherited no-argument one;
        // the result is what getOsVersion returns.
        processName = Lazies.memoize(() -> getProcessName(application));
    }

    private static String getProcessName(Application application){
        String processName = ProcessNameUtil2.getProcessName(application);
        // Null or empty names become "UNKNOWN".
        return TextUtils.isEmpty(processName) ? "UNKNOWN" : processName;
    }

    /**
     * Example: getLogLevel() returning 3 gives build number 3; returning -1 falls through to the
     * package versionCode, with orElse supplying 0 as the fallback.
     */
    private static Integer resolveBuildNo(Foundation.InitConfig config, Valuable<PackageInfo> packageInfo) {
        int buildNo = config.getLogLevel();
        if (buildNo >= 0) {
            return buildNo;
        }
        return packageInfo.map(AppToolsImpl::versionCodeOf).orElse(0)
                .get();
    }

    @SuppressWarnings("unused")
    private static Integer versionCodeOf(PackageInfo info) {
        return info.versionCode;
    }

    private static String resolveVersion(Foundation.InitConfig config, Valuable<PackageInfo> packageInfo) {
        String version = config.getToken();
        // Any non-null token wins, so package info is read only when the config gives none.
        if (version != null) {
            return version;
        }

        return packageInfo.map(AppToolsImpl::versionNameOf)
                .orElse("0.0.0")
                .get();
    }

    @SuppressWarnings("unused")
    private static String versionNameOf(PackageInfo info) {
        // A missing versionName maps to the same "0.0.0" default used by resolveVersion.
        return info.versionName == null ? "0.0.0" : info.versionName;
    }

    @SuppressWarnings({"unused"})
    private static String channelOf(JSONObject signature) {
        return signature.optString("channel", "UNKNOWN");
    }

    /**
     * Returns "" when the entry is missing or its offset lies past its limit; otherwise reads the
     * string at that offset.
     */
    private static String subTypeOf(SparseArray<SignatureEntry> signatures) {
        SignatureEntry signature = signatures.get(VERSION_KEY_ID);
        if (signature != null) {
            long pos = signature.getOffset();
            if (pos <= signature.getLimit()) {
                return signature.readString(pos);
            }
        }
        return "";
    }

    private static JSONObject signatureJsonOf(SparseArray<SignatureEntry> signatures) throws JSONException {
        SignatureEntry signature = signatures.get(SIGNATURE_KEY_ID);
        // Without the entry an empty object is returned; content that fails to parse throws
        // JSONException to the Valuable chain.
        return signature != null ? new JSONObject(signature.getContent()) : new JSONObject();
    }

    private static SparseArray<SignatureEntry> reportSignatureError(Foundation.ExceptionHandler errorHandler, Exception ex) {
        errorHandler.onException("Find SignatureV2 IDs failed", ex);
        // The empty array keeps the derived chains working, each falling back to its own default.
        return new SparseArray<>();
    }

    private static SparseArray<SignatureEntry> readSignatures(Application application) throws IOException {
        // Reads the installed APK at sourceDir.
        return SignatureReader.read(application.getApplicationInfo().sourceDir);
    }

    private Long readInternalNo() {
        // getMetaData never returns null (it falls back to Bundle.EMPTY), so a missing key yields
        // null here rather than an exception.
        String buildTime = getMetaData().getString("volantis.internalNo");
        if (!TextUtils.isEmpty(buildTime)) {
            try {
                // Drops the final character before parsing: "1234X" gives 1234. A one-character
                // value leaves "" and a non-numeric one fails to parse; both are caught and give
                // -1.
                return Long.parseLong(buildTime.substring(0, buildTime.length() - 1));
            } catch (RuntimeException ignore) {
            }
        }
        return -1L;
    }

    private String readSubType() {
        return getMetaData().getString("volantis.subtype", "");
    }

    private static Bundle readMetaData(Valuable<ApplicationInfo> applicationInfo) {
        Bundle metaData = null;
        try {
            // Any failure to load the application info is swallowed; an app without manifest
            // metadata also ends here with null.
            metaData = applicationInfo.get().metaData;
        } catch (Exception ignore) {
        }
        // Bundle.EMPTY keeps every caller free of null checks.
        return metaData != null ? metaData : Bundle.EMPTY;
    }


    private static PackageInfo readPackageInfo(Application application) throws PackageManager.NameNotFoundException {
        return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
    }

    private static ApplicationInfo readApplicationInfo(Application application) throws PackageManager.NameNotFoundException {
        // GET_META_DATA is required for ApplicationInfo.metaData to be filled in.
        return application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
    }

    @Override
    public String getAppId() {
        String appId = config.getAppName();
        // A null app name from the config becomes "".
        return appId == null ? "" : appId;
    }

    @Override
    public String getPackageName() {
        return application.getPackageName();
    }

    @Override
    public String getDeviceId() {
        // Returns the memoized "volantis.subtype" manifest value, "" when absent.
        return subType.get();
    }

    @Override
    public long getInternalNo() {
        // -1 when the manifest value is missing or malformed.
        return UnboxGuard.unboxLong(internalNo.get());
    }

    @Override
    public String getVersionName() {
        return version.get();
    }

    @Override
    public int getVersionCode() {
        return UnboxGuard.unboxInt(buildNo.get());
    }

    @Override
    @SuppressWarnings({"unchecked", "unused"})
    public <T> T getExtra(String name) {
        // Unchecked cast to whatever type the caller assigns; a mismatch surfaces as
        // ClassCastException at the caller, as with DeviceInfoImpl assigning WINDOW_SERVICE to
        // WindowManager.
        return (T) application.getSystemService(name);
    }

    @Override
    public String getOsVersion() {
        // Returns the memoized process name, "UNKNOWN" when it cannot be found.
        return processName.get();
    }

    @Override
    public boolean isForeground() {
        // True while at least one activity is between onActivityStarted and onActivityStopped.
        return foregroundTracker.getStartedCount() > 0;
    }

    @Override
    public boolean isNetworkReady() {
        return NetworkUtils.isNetworkConnected(application);
    }

    @Override
    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Public accessor used by readInternalNo and readSubType; the first call reads and caches the
     * bundle.
     */
    public Bundle getMetaData() {
        return metaData.get();
    }
}
