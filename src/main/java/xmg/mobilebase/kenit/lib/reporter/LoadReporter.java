package xmg.mobilebase.kenit.lib.reporter;

import java.io.File;

/**
 * Told how loading a patch went at start: each failure kind, the result with its cost, and the
 * end of the load.
 */
public interface LoadReporter {
    void onLoadPatchListenerReceiveFail(File patchFile, int errorCode);

    void onLoadResult(File patchDirectory, int loadCode, long cost);

    void onLoadException(Throwable e, int errorCode, String message);

    void onLoadPackageCheckFail(File patchFile, int errorCode);

    void onLoadFileNotFound(File file, int fileType, boolean isDirectory);

    void onLoadFileMd5Mismatch(File file, int fileType);

    void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile);

    void onLoadInterpret(int type, Throwable e);

    void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectoryFile, String currentPatchName);

    void onLoadComplete();
}
