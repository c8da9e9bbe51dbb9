/*
 * Decides whether the CPU supports NEON and reports the hardware name, both from a cached parse of
 * /proc/cpuinfo. supportsNeon accepts an arm64-v8a ABI outright. Otherwise it needs "neon" in the
 * Features entry and rejects the one CPU that isKnownCpu matches by implementer, variant, part and
 * revision. getCpuInfo fills the shared cache under the class lock, and every caller reads that
 * same map.
 */
package com.valdanor.almighty.util;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CpuUtils {

    private static final Map<String, String> cpuInfoCache = new HashMap<>();

    public static boolean supportsNeon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Build.SUPPORTED_ABIS exists from API 21, so older devices go straight to the cpuinfo
            // check.
            for (String abi : Build.SUPPORTED_ABIS) {
                if (NullSafeOps.safeStringEquals("arm64-v8a", abi)) {
                    return true;
                }
            }
        }
        Map<String, String> map = getCpuInfo();
        String features = (String) NullSafeOps.safeMapGet(map, "Features");
        if (TextUtils.isEmpty(features)) {
            return false;
        }
        // This is a plain substring test, so any feature name containing "neon" also counts.
        if (!features.contains("neon")) {
            return false;
        }
        return !isKnownCpu(map);
    }

    public static String getHardware() {
        String hardware = (String) NullSafeOps.safeMapGet(getCpuInfo(), "Hardware");
        if (hardware == null) {
            return "";
        }
        return NullSafeOps.safeStringTrim(hardware);
    }

    public static synchronized Map<String, String> getCpuInfo() {
        // An empty cache means no usable line has been read yet, so a failed or empty parse is
        // retried on the next call; the map returned is the cache itself.
        if (!cpuInfoCache.isEmpty()) {
            return cpuInfoCache;
        }

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader);

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }

                // Splits on a colon and its surrounding whitespace, so "CPU part\t: 0xd03" gives
                // ["CPU part", "0xd03"]; any text after a second colon is dropped.
                String[] subStrs = line.split("\\s*:\\s*");
                // A line with nothing after its colon splits into one piece, because split drops
                // trailing empty strings, and is skipped.
                if (subStrs.length < 2) {
                    continue;
                }

                // cpuinfo repeats keys for each core, so the last core's value for each key is
                // kept.
                cpuInfoCache.put(subStrs[0], subStrs[1]);
            }
        } catch (Exception e) {
            // After a read error, the entries parsed before it stay cached.
            Logger.w("Almighty.CpuUtils", "getCpuInfo", e);
        } finally {
            closeQuietly(fileReader);
            closeQuietly(bufferedReader);
        }

        return cpuInfoCache;
    }

    private static boolean isKnownCpu(Map<String, String> map) {
        String cpuImplementer = (String) NullSafeOps.safeMapGet(map, "CPU implementer");
        String cpuVariant = (String) NullSafeOps.safeMapGet(map, "CPU variant");
        String cpuPart = (String) NullSafeOps.safeMapGet(map, "CPU part");
        String cpuRrevision = (String) NullSafeOps.safeMapGet(map, "CPU revision");

        // Without all four fields the CPU cannot be matched, so it is not excluded.
        if (TextUtils.isEmpty(cpuImplementer)
                || TextUtils.isEmpty(cpuVariant)
                || TextUtils.isEmpty(cpuPart)
                || TextUtils.isEmpty(cpuRrevision)
        ) {
            return false;
        }

        cpuImplementer = normalizeHex(cpuImplementer);
        cpuVariant = normalizeHex(cpuVariant);
        cpuPart = normalizeHex(cpuPart);
        cpuRrevision = normalizeHex(cpuRrevision);

        // A one-digit variant is padded on the right, so "1" becomes "10".
        if (NullSafeOps.safeStringLength(cpuVariant) == 1) {
            cpuVariant = cpuVariant + "0";
        }

        // For example "0x41", "0x1", "0xD03" and "4" normalize and join to "4110d034".
        String name = cpuImplementer + cpuVariant + cpuPart + cpuRrevision;

        if (NullSafeOps.safeStringEquals(name, "511004d0")) {
            // This CPU reports neon but is excluded from neon support
            return true;
        }

        return false;
    }

    private static String normalizeHex(String hex) {
        return hex.toLowerCase().replace("0x", "");
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.w("Almighty.CpuUtils", "closeQuietly", e);
            }
        }
    }
}
