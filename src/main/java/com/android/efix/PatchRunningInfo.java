package com.android.efix;

/**
 * Holds the runtime state of the loaded patch, such as its version, tag and type,
 * and the resource patch info.
 */
public class PatchRunningInfo {
    /**
     * Process-wide patch state held in plain static fields; only the volatile ones are published
     * safely across threads.
     */
    public static boolean CURRENT_IS_HOT_FIX;
    public static String GRAY_VERSION_CODE;

    public static String PATCH_VID;
    public static String PATCH_TAG;
    public static String PATCH_TYPE;

    public static long LOAD_PATCH_VERSION;
    public static String REAl_INTERNAL_VERSION;
    public static volatile String RES_APK_PACKAGE_NAME;
    public static volatile String RES_APK_PATH;
    /**
     * Set when dex loading starts; paired with HAS_LOAD_DEX_FINISH to tell in-progress from done.
     */
    public static volatile boolean HAS_BEGIN_LOAD_DEX;
    public static volatile boolean HAS_LOAD_DEX_FINISH;
    public static volatile boolean HAS_RESOURCES_PATCH;
    public static volatile boolean IS_PDD_INIT;

    /**
     * Null until assigned; readers must handle that.
     */
    public static String[] RES_PAGE_TYPE_ARRAY;
    public static String[] RES_ACTIVITY_NAME_ARRAY;
}
