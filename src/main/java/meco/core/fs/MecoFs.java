/*
 * Lays out the component dex directories on disk under an app-private root, "meco_64" in 64-bit
 * processes and "meco" otherwise. The root is cached in a static field after its first lookup.
 * Component directories are named "dex_" plus a version. The find methods list them, sort them by
 * ascending version via compareDexDirs and CompVersionComparator, and walk back from the newest,
 * skipping those that hold a "markUpdate" or "moving" marker file. joinPaths builds every path.
 */
package meco.core.fs;

import android.content.Context;
import android.text.TextUtils;

import com.android.meco.base.utils.FileUtils;
import com.android.common.util.Md5Digest;
import com.android.common.util.ProcessInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import meco.core.util.CompVersionComparator;
import meco.core.component.MecoComponentConfig;
import meco.logger.MLog;

public class MecoFs {
    /**
     * Set by the first getRootDir call and reused after that; no code here clears it, so the root
     * from the first Context is kept.
     */
    private static String cachedRootDir;

    public static String getDexsDir(Context context) {
        return joinPaths(getRootDir(context), "dexs");
    }

    /**
     * Turns a bare build number into a full version: 123 becomes "500.0.123" in a 64-bit process
     * and "0.0.123" otherwise; MecoComponentConfig.getVersion and compareDexDirs share it.
     */
    public static String getVersionPrefix() {
        return ProcessInfo.is64Bit() ? "500.0." : "0.0.";
    }

    public static String createTempDexDir(Context context, String relPath) {
        return createDir(context, getDexTempDir(context), relPath);
    }

    /**
     * Runs only in a 64-bit process, on the "meco" directory from getDir and a "meco" sibling of
     * the files directory. The Set keeps just one entry when both resolve to equal File objects.
     */
    public static void deleteArm32DataOnArm64(Context context) {
        if (context == null) {
            return;
        }
        if (ProcessInfo.is64Bit()) {
            try {
                MLog.i("Meco.MecoFs", "tryToDeleteArm32DataOnArm64: try to delete arm32 data");
                Set<File> mecoFiles = new HashSet<>();
                mecoFiles.add(new File(getDirPath(context, "meco")));
                mecoFiles.add(new File(context.getFilesDir().getParent(), "meco"));
                for (File mecoFile : mecoFiles) {
                    // Any directory that can be listed is deleted, even an empty one;
                    // getCanonicalPath in the log line is what can throw IOException.
                    if (mecoFile.exists() && mecoFile.isDirectory() && mecoFile.list() != null) {
                        boolean deleted = FileUtils.deleteRecursively(mecoFile);
                        MLog.i("Meco.MecoFs", "tryToDeleteArm32DataOnArm64: deleted arm32 result : %b, absolutePath: %s, canonicalPath: %s",
                                deleted, mecoFile.getAbsolutePath(), mecoFile.getCanonicalPath());
                    }
                }
            } catch (IOException exception) {
                MLog.e("Meco.MecoFs", "tryToDeleteArm32DataOnArm64: exception, ", exception);
            }
        }
    }

    /**
     * Example: relPath "1.2.3" gives <root>/dexs/dex_1.2.3.
     */
    public static String getDexDir(Context context, String relPath) {
        return joinPaths(getDexsDir(context), "dex_" + relPath);
    }

    public static String getOdexDir(File dexFile) {
        String baseDirPath = dexFile.getParent();
        return joinPaths(baseDirPath, "odex");
    }

    public static String getOdexDir(String baseDir) {
        return joinPaths(baseDir, "odex");
    }

    public static String getDexTempDir(Context context) {
        return joinPaths(getRootDir(context), "dex_temp");
    }

    /**
     * The ascending sort leaves the highest version last; null when the dexs directory is missing
     * (listFiles gives null) or holds no dex_ entry.
     */
    public static String findLatestDexDir(Context context) {
        File[] dirs = new File(getDexsDir(context)).listFiles(MecoFs::isDexDirName);
        if (dirs != null && dirs.length > 0) {
            sortDexDirs(dirs, false);
            return dirs[dirs.length - 1].getAbsolutePath();
        }
        return null;
    }

    /**
     * Newest dex_ directory without a markUpdate marker file; null when every one is marked or
     * none exist.
     */
    public static String findLatestNotMarkedUpdateDir(Context context) {
        File[] dirs = new File(getDexsDir(context)).listFiles(MecoFs::isDexDirName);
        if (dirs != null && dirs.length > 0) {
            sortDexDirs(dirs, false);
            for (int i = dirs.length - 1; i >= 0; i--) {
                if (!new File(dirs[i].getAbsolutePath(), "markUpdate").exists()) {
                    return dirs[i].getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Same walk as findLatestNotMarkedUpdateDir, but the marker file checked is "moving".
     */
    public static String findLatestNotMovingDir(Context context) {
        File[] dirs = new File(getDexsDir(context)).listFiles(MecoFs::isDexDirName);
        if (dirs != null && dirs.length > 0) {
            sortDexDirs(dirs, false);
            for (int i = dirs.length - 1; i >= 0; i--) {
                if (!new File(dirs[i].getAbsolutePath(), "moving").exists()) {
                    return dirs[i].getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Sorts in place; inDesc flips the sign of every comparison, so true puts the newest first.
     */
    public static void sortDexDirs(File[] dirs, boolean inDesc) {
        if (dirs != null && dirs.length > 0) {
            Arrays.sort(dirs, (File dir1, File dir2) ->
                    compareDexDirs(inDesc, dir1, dir2)
            );
        }
    }

    /**
     * Where the flat layout links the component's apk into its directory: the platform's WebView
     * apk name with the extension this Android version needs (see MecoComponentConfig).
     */
    public static String getApkLinkPath(String componentDir) {
        return joinPaths(componentDir, "SystemWebView" + MecoComponentConfig.getApkExtension());
    }

    /**
     * The file's MD5 in hex, or null when it can't be read.
     */
    public static String getFileHash(File file) {
        try {
            return Md5Digest.digestFile(file);
        } catch (IOException e) {
            MLog.e("Meco.MecoFs", "getFileHash: read failed", e);
            return null;
        }
    }

    public static String getJniLibsDir(String dexDir) {
        return joinPaths(dexDir, "jniLibs");
    }

    public static String getAssetsDir(String dexDir) {
        return joinPaths(dexDir, "assets");
    }

    /**
     * Adds a separator after each part that lacks one, then drops the final trailing one: ("200",
     * "100") gives "200/100" and ("/a/", "b") gives "/a/b". A leading separator on a later part is
     * kept, so ("a", "/b") gives "a//b". Elements must not be null.
     */
    public static String joinPaths(String... relPathParts) {
        if (relPathParts == null) {
            return "";
        }
        StringBuilder newPathBuilder = new StringBuilder();
        for (String relPathPart : relPathParts) {
            newPathBuilder.append(relPathPart);
            if (!relPathPart.endsWith(File.separator)) {
                newPathBuilder.append(File.separator);
            }
        }
        // 200 + "/" + 100 + "/"
        if (newPathBuilder.length() > 0 && newPathBuilder.charAt(newPathBuilder.length() - 1) == File.separatorChar) {
            newPathBuilder.deleteCharAt(newPathBuilder.length() - 1);
        }
        return newPathBuilder.toString();
    }

    private static String getRootDir(Context context) {
        if (!TextUtils.isEmpty(cachedRootDir)) {
            return cachedRootDir;
        }
        cachedRootDir = getDirPath(context, ProcessInfo.is64Bit() ? "meco_64" : "meco");
        return cachedRootDir;
    }

    private static String getDirPath(Context context, String filesRelativePath) {
        return context.getDir(filesRelativePath, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Returns null when the directory can't be ensured, so callers of createTempDexDir must handle
     * null.
     */
    private static String createDir(Context context, String parentDir, String relPath) {
        try {
            File newDir = new File(parentDir, relPath);
            FileUtils.ensureDirectory(newDir);
            return newDir.getAbsolutePath();
        } catch (IOException exception) {
            MLog.e("Meco.MecoFs", "createDir: create failed", exception);
            return null;
        }
    }

    /**
     * replace strips every "dex_" occurrence in the name, not only the prefix. A name with no dot
     * gets the architecture prefix, so on 64-bit "dex_123" is compared as "500.0.123". Each
     * comparison is logged.
     */
    private static int compareDexDirs(boolean inDesc, File dir1, File dir2) {
        String v1 = dir1.getName().replace("dex_", "");
        String v2 = dir2.getName().replace("dex_", "");
        if (!v1.contains(".")) {
            v1 = MecoFs.getVersionPrefix() + v1;
        }
        if (!v2.contains(".")) {
            v2 = MecoFs.getVersionPrefix() + v2;
        }
        MLog.i("Meco.MecoFs", "v1:%s, v2:%s", v1, v2);
        return CompVersionComparator.compareVersions(v1, v2) * (inDesc ? -1 : 1);
    }

    /**
     * listFiles filter that checks only the name prefix, so any entry starting with "dex_" is
     * included.
     */
    private static boolean isDexDirName(File parentDir, String dirname) {
        return dirname.startsWith("dex_");
    }
}
