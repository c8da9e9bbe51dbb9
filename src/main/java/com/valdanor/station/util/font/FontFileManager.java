/*
 * Copies a bundled asset into app storage once, writing to a .tmp sibling and renaming it on
 * success so the target name never holds a partial copy. copyDefaultFont does this for the default
 * font, in the main process only, into files/station_font_files/.
 */
package com.valdanor.station.util.font;

import android.app.Application;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.station.util.StartupUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FontFileManager {
    public static void copyAsset(Application application, String assetName, String savePath, String saveName) {
        PLog.i("FontFileManager", "copyFontFile assetName:" +
                assetName + ", savepath:" + savePath + ", savename:" + saveName);
        try {
            File folder = new File(savePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // savePath is joined to saveName directly, so it must end with a separator, as the
            // path in copyDefaultFont does.
            File file = new File(savePath + saveName);
            // An existing target is kept, so a changed asset is not copied again under the same
            // name.
            if (file.exists()) {
                return;
            }
            String filename = savePath + saveName;
            File tmpFile = new File(filename + ".tmp");
            OutputStream myOutput = null;
            InputStream myInput = null;
            boolean copied = false;
            try {
                myOutput = new FileOutputStream(tmpFile);
                myInput = application.getAssets().open(assetName);
                byte[] buffer = new byte[1024];
                int length;
                // The loop stops at end of stream (-1), and also on a 0-byte read.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
                myInput.close();
                myOutput.close();
                // The streams are closed before the rename; closeQuietly in finally closes them
                // again, which has no further effect.
                copied = tmpFile.renameTo(file);
            } finally {
                closeQuietly(myInput);
                closeQuietly(myOutput);
                // On any failure, or if renameTo returns false, the temp file is deleted and the
                // target stays absent, so the next call tries again.
                if (!copied) {
                    tmpFile.delete();
                }
            }

        }catch (Exception e){
            // Failures are only logged; the caller gets no result either way.
            Logger.i("FontFileManager", e);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void copyDefaultFont(Application app){
        // Other processes skip the copy.
        if (StartupUtils.isMainProcess(app)) {
            copyAsset(app, "sourceblack.otf", app.getFilesDir() + "/station_font_files/", "sourceblack.otf");
        }
    }
}
