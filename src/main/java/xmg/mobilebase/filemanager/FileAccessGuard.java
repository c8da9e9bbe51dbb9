/*
 * Process-wide singleton that decides whether a file delete should be intercepted and whether a
 * path or media host counts as blocked. Callers configure it through setters for the context,
 * PathChecker, Policy and DeleteListener. Each of these sits in a volatile field, and most checks
 * read it once into a local before using it. shouldInterceptDelete first filters paths with the
 * private-data and external-storage prefix tests, then asks isPathBlocked, which combines the
 * Policy switch with the PathChecker answer. A missing Policy counts as enabled, and a missing
 * PathChecker counts as not blocking.
 */
package xmg.mobilebase.filemanager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileAccessGuard {
    private static final FileAccessGuard INSTANCE = new FileAccessGuard();
    private volatile Context appContext;
    private volatile PathChecker pathChecker;
    private volatile Policy policy;
    private volatile DeleteListener deleteListener;

    private final Set<String> blockedExtensions = new HashSet<>();
    private volatile List<String> extraExtensions;

    private FileAccessGuard() {
        this.extraExtensions = Collections.emptyList();
        this.initBlockedExtensions();
    }

    public static FileAccessGuard getInstance() {
        return INSTANCE;
    }

    private void initBlockedExtensions() {
        String[] defaults = new String[]{
                ".wav", ".aif", ".au", ".mp3", ".ram", ".wma", ".mmf", ".amr", ".aac", ".flac",
                ".avi", ".mpg", ".mov", ".swf", ".mp4", ".flv",
                ".bmp", ".gif", ".jpg", ".jpeg", ".pic", ".png", ".tif", ".webp"
        };
        this.blockedExtensions.addAll(Arrays.asList(defaults));
    }

    /**
     * Case-insensitive suffix test: the path is lower-cased, so "/sdcard/A.JPG" matches ".jpg".
     * Only the end of the string counts, so "a.mp3.bak" does not match. A null path throws
     * NullPointerException.
     */
    public boolean hasBlockedExtension(String filePath) {
        String lowerPath = filePath.toLowerCase();

        for (String ext : this.blockedExtensions) {
            if (lowerPath.endsWith(ext)) {
                return true;
            }
        }

        for (String ext : this.extraExtensions) {
            if (lowerPath.endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the volatile checker once, so a concurrent setPathChecker(null) between the null test
     * and the call cannot cause a NullPointerException.
     */
    private boolean checkerBlocksPath(String filePath) {
        PathChecker checker = this.pathChecker;
        return checker != null && checker.checkPath(filePath);
    }

    private boolean isInAppPrivateDir(String filePath) {
        // Any absolute path under /data/ is treated as private, which already covers the
        // /data/data and /data/user/0 forms. The package-based checks below therefore only decide
        // relative "data/..." paths or paths outside /data/.
        if (filePath.startsWith("/data/")) {
            return true;
        } else {
            Context context = this.appContext;
            if (context != null) {
                String pkgName = context.getPackageName();
                if (filePath.startsWith("/data/data/" + pkgName + "/") || filePath.startsWith("data/data/" + pkgName + "/") || filePath.startsWith("/data/user/0/" + pkgName + "/") || filePath.startsWith("data/user/0/" + pkgName + "/")) {
                    return true;
                }

                // Falls back to the parent of getFilesDir() as the app's data directory; that
                // directory and anything inside it count as private. Any exception here is
                // swallowed and the path counts as not private.
                try {
                    File filesDir = context.getFilesDir();
                    if (filesDir != null) {
                        File appDataDir = filesDir.getParentFile();
                        if (appDataDir != null) {
                            String appDataPath = appDataDir.getAbsolutePath();
                            return filePath.startsWith(appDataPath + "/") || filePath.equals(appDataPath);
                        }
                    }
                } catch (Exception e) {
                }
            }

            return false;
        }
    }

    private boolean isInExternalStorage(String filePath) {
        try {
            File externalStorage = Environment.getExternalStorageDirectory();
            String externalPath = externalStorage.getAbsolutePath();
            // Appending "/" keeps sibling names out. With root /storage/emulated/0, the root
            // itself and "/storage/emulated/0/x" match, but "/storage/emulated/01/x" does not.
            return filePath.startsWith(externalPath + "/") || filePath.equals(externalPath);
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void setContext(Context context) {
        if (context != null) {
            // Keeps the application context, not the caller's; a null argument leaves the stored
            // value unchanged.
            this.appContext = context.getApplicationContext();
        }

    }

    public void setPathChecker(PathChecker pathChecker) {
        this.pathChecker = pathChecker;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isPathBlocked(String path) {
        PathChecker checker;
        // With the policy off, every path reports as blocked. With it on, the checker decides, and
        // an absent checker means not blocked.
        if (!this.isPolicyEnabled()) {
            return true;
        } else {
            checker = this.pathChecker;
            return checker != null ? checker.checkPath(path) : false;
        }
    }

    public boolean isMediaBlocked(String path) {
        PathChecker checker;
        if (!this.isPolicyEnabled()) {
            return true;
        } else {
            checker = this.pathChecker;
            return checker != null ? checker.checkMedia(path) : false;
        }
    }

    public boolean isPolicyEnabled() {
        Policy p = this.policy;
        return p != null ? p.isEnabled() : true;
    }

    public void notifyDeleted(String path) {
        DeleteListener listener = this.deleteListener;
        if (listener != null) {
            listener.onDelete(path);
        }
    }

    /**
     * Returns true only for a non-empty external-storage path outside private data, while the
     * policy is on and no checker flags it. Example: with no checker, a path under the external
     * root gives true. If the checker flags it, the listener is notified and the result is false.
     * With the policy off, the result is false and nothing is notified.
     */
    public boolean shouldInterceptDelete(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        } else if (this.isInAppPrivateDir(filePath)) {
            return false;
        } else if (!this.isInExternalStorage(filePath)) {
            return false;
        } else {
            if (this.isPathBlocked(filePath)) {

                if (this.isPolicyEnabled() && this.checkerBlocksPath(filePath)) {
                    this.notifyDeleted(filePath);
                }

                return false;
            } else {
                // The extension match does not change the result.
                this.hasBlockedExtension(filePath);
                return true;
            }
        }
    }

    public interface Policy {
        boolean isEnabled();
    }

    public interface DeleteListener {
        void onDelete(String path);
    }
}
