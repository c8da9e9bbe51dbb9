/*
 * Picks the device's CPU type and extracts the matching native libraries from an APK or zip into a
 * directory. copySoLib maps the ABI from getCpuAbi to a coarse type with getCpuType and scans
 * every zip entry. Each matching .so goes to extractSoEntry, which writes it under its bare file
 * name. Failures while reading the archive are logged, not thrown, and the archive is closed in
 * every case.
 */
package meco.core.util;

import android.os.Build;

import com.android.meco.base.utils.CloseUtils;
import com.android.meco.base.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import meco.logger.MLog;

public final class DeviceInfoUtil {
    private static String cpuAbi = null;

    /**
     * From API 21, the first supported ABI is read, lowercased, on every call. The cached field
     * only matters on older devices, where the ABI is guessed from the process bitness.
     */
    public static String getCpuAbi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.SUPPORTED_ABIS[0].toLowerCase();
        }
        if (cpuAbi == null) {
            cpuAbi = CompVersionComparator.isCoreAvailable() ? "arm64-v8a" : "armeabi-v7a";
        }
        return cpuAbi;
    }

    public static void copySoLib(String dexPath, final String nativeJniLibs) {
        ZipFile apkFile = null;
        String cpuType = getCpuType(getCpuAbi());
        MLog.i("Meco.SoLibLoader", "copySoLib, cpu: %s", cpuType);
        long begin = System.currentTimeMillis();
        try {
            apkFile = new ZipFile(dexPath);
            Enumeration<? extends ZipEntry> entries = apkFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String path = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // Matching is by substring, so "x86" would also hit x86_64 paths. The extra test
                // drops those, so lib/x86_64/libz.so is skipped when the type is x86.
                if (path.endsWith(".so") && path.contains(cpuType)
                        && !("x86".equals(cpuType) && path.contains("x86_64"))) {
                    extractSoEntry(apkFile, zipEntry, nativeJniLibs);
                }
            }
        } catch (IOException e) {
            MLog.e("Meco.SoLibLoader", "copySoLib: copy failed", e);
        } finally {
            CloseUtils.closeZipFile(apkFile);
        }
        long end = System.currentTimeMillis();
        MLog.d("Meco.SoLibLoader", "copy so time : %d ms", end - begin);
    }

    /**
     * The entry's directory is dropped, so lib/arm64-v8a/libfoo.so lands as
     * nativeJniLibs/libfoo.so. The stream is closed even if the write throws, and that exception
     * reaches the caller.
     */
    public static void extractSoEntry(ZipFile apkFile, ZipEntry entry, String nativeJniLibs) throws IOException {
        InputStream in = null;
        try {
            Object pkApkFile = apkFile;
            in = ((ZipFile) pkApkFile).getInputStream(entry);
            String fileName = getFileName(entry.getName());
            File f = new File(nativeJniLibs, fileName);

            FileUtils.writeToFile(in, f);
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    /**
     * The ABI family is chosen by substring and the width by process bitness, not by the ABI
     * string. For example, arm64-v8a in a 32-bit process gives armeabi. Unknown ABIs fall back to
     * armeabi.
     */
    private static String getCpuType(String cpuAbi) {
        String cpuType;
        if (cpuAbi.toLowerCase().contains("arm")) {
            cpuType = CompVersionComparator.isCoreAvailable() ? "arm64" : "armeabi";
        } else if (cpuAbi.toLowerCase().contains("x86")) {
            cpuType = CompVersionComparator.isCoreAvailable() ? "x86_64" : "x86";
        } else if (cpuAbi.toLowerCase().contains("mips")) {
            cpuType = "mips";
        } else {
            cpuType = "armeabi";
        }
        return cpuType;
    }

    /**
     * Returns the text after the last slash; a name with no slash comes back whole, because
     * lastIndexOf gives -1.
     */
    private static String getFileName(String entryName) {
        int index = entryName.lastIndexOf("/");
        return entryName.substring(index + 1);
    }
}
