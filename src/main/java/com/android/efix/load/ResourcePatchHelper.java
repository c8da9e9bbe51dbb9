/*
 * Adds a resource patch APK to the running app's resources through reflection on hidden framework
 * members. loadResourcesPatch wraps the internal step, turning any Throwable into false plus a
 * handled-crash report. The internal step calls addAssetPath on the application AssetManager. On
 * API 28 and above it may also append the path to ApplicationInfo.sharedLibraryFiles and to
 * mLibDirs of matching ResourcesManager entries, each behind its own flag. Looked-up Method and
 * Field objects are cached in static fields.
 */
package com.android.efix.load;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.efix.EfixLogger;
import com.android.efix.PatchRunningInfo;
import com.android.efix.utils.PatchKeepUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class ResourcePatchHelper {
    private static final String TAG = "EfixResourcePatchHelper";

    /**
     * Never throws, so callers only need to check the returned boolean.
     */
    public static boolean loadResourcesPatch(Context context, String resPatchPath) {
        try {
            EfixLogger.infoFormat(TAG, "begin load resources patch: %s", resPatchPath);
            return loadResourcesPatchInternal(context, resPatchPath);
        } catch (Throwable th) {
            EfixLogger.errorWithThrowable(TAG, "load resources patch failed", th);
            reportLoadException(th);
            return false;
        }
    }

    public static boolean loadResourcesPatchInternal(Context context, String resPatchPath)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        AssetManager assets = context.getApplicationContext().getAssets();
        EfixLogger.info(TAG, "got application AssetManager: " + assets);
        // A non-zero return counts as success. Zero also covers a null AssetManager, an empty
        // path, and a non-Integer result from the reflective call.
        boolean addAssetRet = addAssetPath(assets, resPatchPath) != 0;
        if (addAssetRet) {
            // A weak reference is stored, so keeping the AssetManager here does not stop it from
            // being collected.
            ResourcesInsurance.assetsRef = new WeakReference<>(assets);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The mere presence of the named file in the files directory turns this step on. Its
            // outcome never changes the return value.
            if (AbFiles.existsInFilesDir("exp_efix_inject_ApplicationInfo_77309"))
                injectSharedLibrary(context.getApplicationInfo(), resPatchPath);
            // Failures here are logged and swallowed, so only addAssetPath decides the result.
            if (AbConfig.getAbBoolean("exp_efix_enable_inject_Resourceskey_77508", false)) {
                try {
                    injectResourcesKey(context, resPatchPath);
                } catch (Throwable t) {
                    Logger.e(TAG, t);
                }
            }
        }
        return addAssetRet;
    }

    /**
     * Shared between injectResourcesKey and updateResourceImpls. It is reassigned on each
     * injection and must be set before updateResourceImpls walks it.
     */
    private static Map<Object, WeakReference<Object>> resourceImpls;

    public static void injectResourcesKey(Context context, String path)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> resourceManagerCls = Class.forName("android.app.ResourcesManager");
        Object mResourceManager =
                PatchKeepUtils.getMethod(null, "getInstance", new Class[] {}, resourceManagerCls).invoke(null);
        Object mLock = null;
        // mLock may be absent. In that case the map is read and updated below without any lock.
        try {
            final Field field = PatchKeepUtils.getField(resourceManagerCls, "mLock");
            mLock = field.get(mResourceManager);
        } catch (NoSuchFieldException ignored) {
        }
        EfixLogger.infoFormat(TAG, "lock: %s", mLock);
        final Field mResourceImpls = PatchKeepUtils.getField(resourceManagerCls, "mResourceImpls");
        if (mLock != null) {
            // The map is read and walked inside one synchronized block on mLock, so the read and
            // every update happen under the same lock hold.
            synchronized (mLock) {
                resourceImpls = (Map<Object, WeakReference<Object>>) mResourceImpls.get(mResourceManager);
                updateResourceImpls(context, path);
            }
        } else {
            resourceImpls = (Map<Object, WeakReference<Object>>) mResourceImpls.get(mResourceManager);
            updateResourceImpls(context, path);
        }
    }

    /**
     * Appends without checking for duplicates, so each call adds the path again. A null array
     * becomes [path], and ["a"] becomes ["a", path].
     */
    public static void injectSharedLibrary(ApplicationInfo appInfo, String path) {
        String[] sharedLibFiles;
        if (appInfo.sharedLibraryFiles == null) {
            sharedLibFiles = new String[] {path};
        } else {
            sharedLibFiles =
                    Arrays.copyOf(appInfo.sharedLibraryFiles, appInfo.sharedLibraryFiles.length + 1);
            sharedLibFiles[appInfo.sharedLibraryFiles.length] = path;
        }
        appInfo.sharedLibraryFiles = sharedLibFiles;
        EfixLogger.info(TAG, "appInfo.sharedLibraryFiles: " + Arrays.toString(appInfo.sharedLibraryFiles));
    }

    private static Field mApkAssetsField;
    /**
     * Returns one of three results. Null means API 26 or lower, or a reflection error. True means
     * some mApkAssets element's string form contains RES_APK_PATH. False covers every other case,
     * including a field that is not an Object[].
     */
    public static Boolean isEfixResPathExist(AssetManager assetManager) {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) return null;
            if (mApkAssetsField == null) {
                // The Field is looked up once and cached; access is forced because mApkAssets is
                // not public.
                mApkAssetsField = AssetManager.class.getDeclaredField("mApkAssets");
                mApkAssetsField.setAccessible(true);
            }
            Object mApkAssets = mApkAssetsField.get(assetManager);
            if (mApkAssets instanceof Object[]) for (Object mApkAsset : (Object[]) mApkAssets)
                if (String.valueOf(mApkAsset).contains(PatchRunningInfo.RES_APK_PATH)) return true;
            return false;
        } catch (Throwable throwable) {
            EfixLogger.error(TAG, "isEfixResPathExist error: " + throwable.getMessage());
            return null;
        }
    }

    /**
     * Reporting is skipped when the named flag file exists. Any failure while reporting is logged,
     * never rethrown.
     */
    static void reportLoadException(Throwable throwable) {
        try {
            if (!AbFiles.existsInFilesDir("ab_efix_disable_report_load_res_exception_77100"))
                CrashPlugin.getInstance().reportHandled(throwable);
        } catch (Throwable th) {
            EfixLogger.errorFormat(TAG, "fail th2: %s", th.getMessage());
        }
    }

    /** AssetManager#addAssetPath with @hide */
    private static Method addAssetPathMethod;

    /**
     * Returns 0 without reflection for a null manager or an empty path. Reflection errors
     * propagate to the caller, which loadResourcesPatch turns into false.
     */
    public static int addAssetPath(AssetManager assetManager, String path)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (assetManager == null) {
            return 0;
        }
        if (TextUtils.isEmpty(path)) {
            EfixLogger.error(TAG, "path is empty");
            return 0;
        }
        if (addAssetPathMethod == null) {
            // The looked-up Method is cached in a static field for later calls.
            addAssetPathMethod = PatchKeepUtils.getMethod(assetManager, "addAssetPath", new Class[] {String.class}, null);
        }
        Object res = addAssetPathMethod.invoke(assetManager, path);
        if (res instanceof Integer) {
            int ret = (int) res;
            EfixLogger.infoFormat(TAG, "addAssetPath result: %s, %s.", assetManager, ret);
            return ret;
        } else {
            EfixLogger.infoFormat(TAG, "un expect result: %s, %s.", assetManager, res);
            return 0;
        }
    }

    // Adds the patch path to mLibDirs of every ResourcesKey whose mResDir is the app's source dir.
    private static void updateResourceImpls(Context context, String path)
            throws IllegalAccessException, NoSuchFieldException {
        // Both Fields are looked up from the first entry that needs them and then reused for all
        // keys, so every key is expected to share one class.
        Field mResDir = null;
        Field mLibDirs = null;
        ApplicationInfo app = context.getApplicationInfo();
        for (Map.Entry<Object, WeakReference<Object>> entry : resourceImpls.entrySet()) {
            final Object mResourceImpl = entry.getKey();
            // Null keys are skipped.
            if (mResourceImpl == null) continue;
            if (mResDir == null) mResDir = PatchKeepUtils.getField(mResourceImpl.getClass(), "mResDir");
            final String mResDirVal = (String) mResDir.get(mResourceImpl);
            // A null mResDir never equals sourceDir, so such entries are skipped too.
            if (!app.sourceDir.equals(mResDirVal)) continue;
            if (mLibDirs == null) mLibDirs = PatchKeepUtils.getField(mResourceImpl.getClass(), "mLibDirs");
            setLibDirs(mLibDirs, mResourceImpl, path);
        }
    }

    /**
     * Covers four cases. An empty array becomes [path]. An array without the path gets it
     * appended, for example ["x"] becomes ["x", path]. An array that already holds the path is
     * left unchanged. A non-array value, including null, is replaced by [path].
     */
    private static void setLibDirs(Field mLibDirs, Object mResourceImpl, String path)
            throws IllegalAccessException {
        Object mLibDirsVal = mLibDirs.get(mResourceImpl);
        if (mLibDirsVal instanceof String[]) {
            if (((String[]) mLibDirsVal).length == 0) {
                mLibDirs.set(mResourceImpl, new String[] {path});
                EfixLogger.info(TAG, "set mLibDirs finish, case 1");
            } else {
                boolean needApplyPatch = true;
                for (String res : (String[]) mLibDirsVal) if (TextUtils.equals(res, path)) needApplyPatch = false;
                EfixLogger.infoFormat(TAG, "need add res patch: %s", needApplyPatch);
                if (needApplyPatch) {
                    String[] paths = Arrays.copyOf(((String[]) mLibDirsVal), ((String[]) mLibDirsVal).length + 1);
                    paths[((String[]) mLibDirsVal).length] = path;
                    mLibDirs.set(mResourceImpl, paths);
                    EfixLogger.info(TAG, "set mLibDirs finish, case 2");
                }
            }
        } else {
            mLibDirs.set(mResourceImpl, new String[] {path});
            EfixLogger.info(TAG, "set mLibDirs finish, case 3");
        }
    }

}
