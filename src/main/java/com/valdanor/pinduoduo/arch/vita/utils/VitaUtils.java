/*
 * Static helpers for the vita package. They cover process and thread checks, pruning files under a
 * directory against a keep set, and RSA signature checks over a stream. They also report free
 * space on the data partition, extract a zip stream into a directory, and handle small string,
 * number and URL tasks. The methods share no state apart from the log tag. clearFilesOnKeep and
 * its recursive worker both compare files to the keep set through relativePath, and unzip closes
 * each output file through closeQuietly.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import android.util.Base64;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VitaUtils {
    private static final String TAG = "Vita.VitaUtils";

    public static boolean isCurrentProcessOf(Context context) {
        // Compares the context's package name with the current process name, both read through
        // NullSafeOps helpers.
        return NullSafeOps.safeStringEquals(NullSafeOps.safeGetPackageName(context), PddActivityThread.currentProcessName());
    }

    public static boolean isMainProcess() {
        try {
            // The main process is the one whose name equals the application package name; any
            // exception while reading either, such as a null current application, is logged and
            // reported as false.
            return PddActivityThread.currentApplication().getApplicationContext().getPackageName().equals(PddActivityThread.currentProcessName());
        } catch (Exception ex) {
            Logger.e(TAG, "get isMainProcess exception", ex);
            return false;
        }
    }

    public static boolean isMainThread() {
        // Compares loopers by identity; a thread that has no Looper gets null here and so returns
        // false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /*
     * Recursively deletes files below dir whose relative path is not in keepFiles
     */
    public static void clearFilesOnKeep(File dir, final Set<String> keepFiles) {
        // listFiles only drives the walk: the filter always returns false, so the returned array
        // is empty and ignored, and all work happens inside accept.
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    // Subdirectories go to clearStaleFiles with dir kept as the root, so nested
                    // files are matched by their path from the top directory, e.g. root/a/b.js is
                    // checked as a/b.js.
                    clearStaleFiles(dir, pathname, keepFiles);
                } else {
                    String path = relativePath(pathname, dir);
                    // At the top level, files ending in .manifest or .dirty survive even when not
                    // listed; deeper levels spare only .manifest.
                    if (!keepFiles.contains(path) && !path.endsWith(".manifest") && !path.endsWith(".dirty")) {
                        SensitiveApiGuard.deleteFile(pathname);
                        Logger.w(TAG, "clearFilesOnKeep delete file %s", pathname.getAbsolutePath());
                    }
                }
                return false;
            }
        });
    }

    
    /**
     * Recursive worker for clearFilesOnKeep: walks dir, recursing with the same rootDir, and
     * deletes each file whose path relative to rootDir is not in keepFiles unless it ends with
     * .manifest; directories themselves are never deleted, even when emptied.
     */
    private static void clearStaleFiles(final File rootDir, File dir, Set<String> keepFiles) {
        dir.listFiles(pathname -> {
            if (pathname.isDirectory()) {
                clearStaleFiles(rootDir, pathname, keepFiles);
            } else {
                String path = relativePath(pathname, rootDir);
                if (!keepFiles.contains(path) && !path.endsWith(".manifest")) {
                    SensitiveApiGuard.deleteFile(pathname);
                }
            }
            return false;
        });
    }

    public static String relativePath(File file, File rootDir) {
        // The root prefix plus one separator character is removed by length alone, e.g. root
        // /data/x and file /data/x/a/b.js give a/b.js, so the result is only meaningful when file
        // lies under rootDir; a path no longer than the root gives an empty string.
        int start = NullSafeOps.safeStringLength(rootDir.getAbsolutePath());
        if (start >= NullSafeOps.safeStringLength(file.getAbsolutePath()))
            return "";
        return SafeOperations.safeSubstring(file.getAbsolutePath(), start + 1);
    }

    @Deprecated
    public static boolean isVersionLower(String version1, String version2) {
        return VersionUtil.isVersionLowerLegacy(version1, version2);
    }

    /**
     * Checks a Base64-encoded SHA-256 RSA signature over everything left in the stream, using the
     * public key embedded below. Any failure, such as bad Base64 or a read error, is logged and
     * yields false. The stream is not closed here, so the caller still owns it.
     */
    public static boolean verifySignature(String sign, FileInputStream fileInputStream) {
        try {
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initVerify(restorePublicKey(Base64.decode(
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCrk8GtjzMCjEJo10ykGYKv3tmNVutw1ZbnxoYk2k+I3Mu/+ZVc0b3DyHsnr/RfnkPRborUAlyRkER4D3xH9RHdZNFyTJTVuoObNeabUTbTBz+E7u4e803zlYtRE+ZmmBArXTvHKt88irzhRen4zxVaU6EbcqxurZGL/vOjQU1kVQIDAQAB", Base64.DEFAULT)));
            // Feeds the data to update in 32 KB chunks instead of loading the whole file into
            // memory.
            byte[] buffer = new byte[32 * 1024];
            int len;
            while ((len = fileInputStream.read(buffer)) != -1) {
                signature.update(buffer, 0, len);
            }
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.e(TAG, "verifySign failed", e);
        }
        return false;
    }

    /**
     * Builds an RSA public key from X.509-encoded bytes; returns null after logging if RSA is
     * unavailable or the bytes do not parse.
     */
    private static PublicKey restorePublicKey(byte[] encodedKey) {
        X509EncodedKeySpec x509 = new X509EncodedKeySpec(encodedKey);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(x509);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Logger.e(TAG, "restorePublicKey", e);
        }
        return null;
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored and close failures are logged rather than thrown, so the call can sit in
        // a finally block without hiding an earlier exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                Logger.e(TAG, "close input stream exception", ex);
            }
        }
    }

    public static long getAvailableDataSize() {
        StatFs statFs = new StatFs(NullSafeOps.safeGetFilePath(Environment.getDataDirectory()));
        // StatFs returns ints here; widening both to long before multiplying avoids overflow, e.g.
        // 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
        long blockSizeLong = statFs.getBlockSize();
        long blockSize = blockSizeLong;
        long availableBlocksLong = statFs.getAvailableBlocks();
        long availableBlocks = availableBlocksLong;
        return blockSize * availableBlocks;
    }


    /**
     * Extracts every entry of the stream under targetPath, creating the target and parent
     * directories as needed and overwriting existing files; the stream is read to its end but not
     * closed, so the caller still owns it.
     */
    public static void unzip(ZipInputStream zipInputStream, String targetPath) throws IOException {
        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        byte[] buf = new byte[1024];
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        while (zipEntry != null) {
            String entryName = zipEntry.getName();
            //检查文件名是否含有"../"，防止ZipPath Traversal漏洞。
            if (entryName.contains("../")) {
                zipEntry = zipInputStream.getNextEntry();
                continue;
            }
            String entityPath = targetPath + File.separator + entryName;
            File entry = new File(entityPath);
            if (zipEntry.isDirectory()) {
                if (!entry.exists()) {
                    entry.mkdirs();
                }
                zipEntry = zipInputStream.getNextEntry();
                continue;
            }
            // Parent directories are created from the file's own path because an archive may list
            // a file before its directory entry, or without one.
            String retPath = entry.getAbsolutePath();
            int index = retPath.lastIndexOf(File.separator);
            File file = new File(retPath.substring(0, index));
            if (!file.exists()) {
                file.mkdirs();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(entry);
                int len;
                // read returns only the current entry's bytes and -1 at its end, so this loop
                // copies exactly one entry.
                while ((len = zipInputStream.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
            } finally {
                VitaUtils.closeQuietly(fos);
            }
            zipInputStream.closeEntry();
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.closeEntry();
    }

    public static String removeLeadingSeparator(String filePath) {
        // Removes at most one leading separator: /a/b becomes a/b and //a becomes /a; null and
        // empty input are returned unchanged.
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        if (filePath.startsWith(File.separator)) {
            return  SafeOperations.safeSubstring(filePath, 1);
        }
        return filePath;
    }

    public static float roundToTwoDecimals(float original) {
        // new BigDecimal(float) takes the exact binary value of the float, so rounding applies to
        // that value: 1.005f is stored just below 1.005 and rounds to 1.0, not 1.01.
        return new BigDecimal(original).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static boolean isDefaultVersion(String key) {
        // A component counts as default only when the file manager reports its version as the
        // literal 0.0.0; a null version compares unequal and gives false.
        String baseKey = VitaContext.getFileManager().getComponentVersion(key);
        return TextUtils.equals("0.0.0", baseKey);
    }
    
    public static boolean isSplitPackage(String packageName) {
        // True only for names starting with one of the two prefixes below; null or empty names
        // give false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        return packageName.startsWith("com.valdanor.pinduoduo.v64") ||
                packageName.startsWith("com.valdanor.pinduoduo.v7a");
    }

    public static String getUrlHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Returns the host that java.net.URL parses out; empty input gives null, and so does input
        // URL rejects, such as a string without a scheme, after logging.
        try {
            return new java.net.URL(url).getHost();
        } catch (Exception e) {
            Logger.e(TAG, "get host error", e);
        }
        return null;
    }
}
