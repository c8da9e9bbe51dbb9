/*
 * File helpers for quiet closing, creating a file with its parent folders, and replacing a file's
 * content by writing a temporary sibling and renaming it over the target. writeAtomically writes
 * through writeBytes and performs every delete through SensitiveApiGuard.deleteFile.
 */
package xmg.mobilebase.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class FileUtils {
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }

    }

    /**
     * The booleans from mkdirs and createNewFile are not checked; a failure surfaces when the file
     * is later opened for writing.
     */
    public static void ensureFile(File file) throws IOException {
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            file.createNewFile();
        }

    }

    // Writes to a ".temp" sibling first, then replaces the target by renaming.
    public static boolean writeAtomically(byte[] contentBytes, File targetFile) throws IOException {
        // Example: target /x/a.dex is written through /x/a.dex.temp. A leftover temp file that
        // cannot be deleted makes the method return false before anything is written.
        String tempFilePath = targetFile.getPath() + ".temp";
        File tempFile = new File(tempFilePath);
        if (tempFile.exists() && !SensitiveApiGuard.deleteFile(tempFile)) {
            return false;
        } else {
            writeBytes(tempFilePath, contentBytes);
            if (!tempFile.exists()) {
                throw new IOException("Fail to write patched temp file");
            } else if (targetFile.exists() && targetFile.length() > 0L) {
                // Renaming over the existing target replaces it in one step where supported;
                // otherwise the target is deleted and the rename is repeated.
                if (tempFile.renameTo(targetFile)) {
                    return true;
                } else if (SensitiveApiGuard.deleteFile(targetFile)) {
                    return tempFile.renameTo(targetFile);
                } else {
                    return false;
                }
            } else {
                // A missing or empty target is not deleted first; the rename alone decides the
                // result.
                return tempFile.renameTo(targetFile);
            }
        }
    }

    private static void writeBytes(String targetPath, byte[] contentBytes) throws IOException {
        FileOutputStream fos = null;

        try {
            File file = new File(targetPath);
            if (!file.exists()) {
                ensureFile(file);
            }

            // FileOutputStream truncates existing content; flush and close finish before
            // writeAtomically renames the file.
            fos = new FileOutputStream(new File(targetPath));
            fos.write(contentBytes);
            fos.flush();
        } finally {
            closeQuietly(fos);
        }

    }
}
