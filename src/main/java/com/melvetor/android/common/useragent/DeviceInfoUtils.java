/*
 * Static helpers gather device hardware details: serial numbers, the CPU hardware line and
 * temperature, total RAM and total storage. getDeviceSerial() maps the current model to a vendor
 * through DeviceModels, picks that vendor's reader from readers, and caches any non-empty answer.
 * The readers use different sources: system properties, sysfs, reflection, a KvStore or
 * SerialManager. Storage totals come from reflective StorageManager volume calls, plus
 * StorageStatsManager on newer API levels, and formatBytes turns byte counts into two-decimal unit
 * strings. Most helpers log and swallow errors, returning "", -1 or Build.SERIAL instead of
 * throwing.
 */
package com.melvetor.android.common.useragent;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PddSystemProperties;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.express.serial.DefaultSerialProvider;
import com.valdanor.express.serial.SerialManager;
import com.valdanor.express.serial.SerialProvider;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.device.DeviceModels;
import com.valdanor.station.util.DeviceRomUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 读取设备序列号、CPU、内存、存储等硬件信息的工具类
 */
public class DeviceInfoUtils {
    /**
     * Each entry defers its read until get() is called. getDeviceSerial() chooses an entry by the
     * vendor that the device model maps to.
     */
    public static HashMap<DeviceModels.Vendor, Supplier> readers = new HashMap<DeviceModels.Vendor, Supplier>() {
        {
            put(DeviceModels.Vendor.HONEYWELL, () -> getHoneywellSerial());
            put(DeviceModels.Vendor.ZHILIAN, () -> getNewlandSysSerial());
            put(DeviceModels.Vendor.NEWLAND, () -> getGsmSerial());
            put(DeviceModels.Vendor.BRIVAVIO, () -> getBrivavioSerial());
            put(DeviceModels.Vendor.SMI, () -> getBuildSerialOrProp());
            put(DeviceModels.Vendor.UBX, () -> getSerialHighApi());
            put(DeviceModels.Vendor.IDATA, () -> getSerialApi28());
            put(DeviceModels.Vendor.NEWLAND1, () -> getVendorGsmSerial());
        }
    };

    private static String getBuildSerial() {
        return Build.SERIAL;
    }

    /**
     * Any exception from SerialManager is logged, and Build.SERIAL is returned instead.
     */
    public static String getSerialHighApi() {
        try {
            return SerialManager.getSerial();
        } catch (Exception e) {
            Logger.e("DeviceInfoUtils", "getSnHighApi error:" + NullSafeOps.safeExceptionMessage(e));
            return Build.SERIAL;
        }
    }

    /**
     * 注册设备序列号的 Provider
     *
     */
    public static void registerSerialProviders() {
        // Devices that are not a PDA register nothing.
        if (!AppInfo.isPda()) {
            return;
        }
        try {
            // Providers are registered in this order: the default provider, one that answers only
            // when DeviceRomUtil.isDT50OrCT58() holds, and finally one returning Build.SERIAL.
            SerialManager.registerProvider(new DefaultSerialProvider());
            SerialManager.registerProvider(new SerialProvider() {
                @Override
                public String getSerialNo() {
                    if (DeviceRomUtil.isDT50OrCT58()) {
                        return getProductSerial();
                    }
                    return null;
                }

            });
            SerialManager.registerProvider(() -> getBuildSerial());
        } catch (Throwable th) {
            Logger.e("DeviceInfoUtils", "SERIAL error:" + NullSafeOps.safeThrowableMessage(th));
        }
    }

    /**
     * BRIVAVIO 厂商 SN 获取
     *
     */
    public static String getBrivavioSerial() {
        try {
            // The class is loaded by reflection, so on devices without it the lookup throws and
            // the method falls through to Build.SERIAL.
            Class<?> cls = Class.forName("com.brivavio.misc.Misc");
            Object obj = cls.newInstance();
            Method getSn = cls.getDeclaredMethod("getSN");
            String sn = (String) getSn.invoke(obj);
            // Non-empty results are trimmed. A null or "" result is returned unchanged, without
            // the Build.SERIAL fallback.
            return !TextUtils.isEmpty(sn) ? sn.trim() : sn;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Build.SERIAL;
    }

    /**
     * 通过系统文件获取zhilian厂商的SN号
     */
    public static String getNewlandSysSerial() {
        String serial = "";

        try {
            // Only the first line of the file is returned. An empty file yields null, and a failed
            // open or read leaves "".
            BufferedReader bufferedReader = new BufferedReader(new FileReader("/sys/bus/platform/devices/newland-misc/SN"));
            serial = bufferedReader.readLine();
            bufferedReader.close();
        } catch (Exception e) {
            Logger.e("DeviceInfoUtils", (Throwable) e);
        }

        return serial;
    }

    public static String getSerialApi28() {
        String serial = "";

        // Below API 28 this returns "" without trying anything. A failing Build.getSerial() call
        // is logged and also leaves "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                serial = android.os.Build.getSerial();
            } catch (Exception e) {
                Logger.e("DeviceInfoUtils", (Throwable) e);
            }

        }

        return serial;
    }


    /**
     * Holds the last serial found. An empty value counts as not cached, so the lookup reruns on
     * the next call.
     */
    private static String cachedSerial = "";
    /**
     * Indexed by how many times formatBytes divided: 0 is bytes, 4 is the largest unit.
     */
    private static String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String getDeviceSerial() {
        if (!TextUtils.isEmpty(cachedSerial)) {
            return cachedSerial;
        }

        // Two lookups: model to vendor through DeviceModels.vendorByModel, then vendor to its
        // reader in readers.
        Supplier supplier = (Supplier) NullSafeOps.safeHashMapGet(readers,
            NullSafeOps.safeHashMapGet(DeviceModels.vendorByModel, DeviceUtil2.getModel())
        );
        // With no reader the raw Build.SERIAL is used. In either case the value is stored, but an
        // empty value is looked up again on the next call.
        if (null == supplier) {
            cachedSerial = android.os.Build.SERIAL;
        } else {
            cachedSerial = (String) supplier.get();
        }
        return cachedSerial;
    }


    /**
     * 获取cpu型号
     *
     */
    public static String getCpuHardware() {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr);
            String text = null;
            // Stops at the first line containing "Hardware" anywhere and returns the text after
            // the first colon, untrimmed. For example, "Hardware : XYZ" gives " XYZ". A matching
            // line without a colon throws, is caught, and yields "".
            while ((text = br.readLine()) != null) {
                if (text.contains("Hardware")) {
                    return text.split(":")[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeQuietly skips nulls and swallows close errors, so both objects can be passed
            // whether or not they were opened.
            closeQuietly(br);
            closeQuietly(fr);
        }
        return "";
    }


    /**
     * 依次读取 thermal_zone0 到 thermal_zone9 的温度，返回第一个有效值，全部失败返回 -1.0f
     *
     */
    public static float getCpuTemperature() {
        float temperature;
        // Zones 0 to 9 are tried in order. readThermalZone returns -1 for any failed or
        // non-positive reading, so the first positive value wins.
        for (int i = 0; i < 10; i++) {
            temperature = readThermalZone(i);
            if (temperature > 0) {
                return temperature;
            }
        }
        return -1.0f;
    }


    /**
     * Swallows any Throwable from close(), not just IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 通过系统文件来查看内存
     *
     */
    public static String getTotalMemory(Context context) {
        long unused = 0;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // Only the first line of /proc/meminfo is parsed, read as a label, a number of kB and
            // a unit. For example, "MemTotal: 3891520 kB" gives split[1] = 3891520, which becomes
            // 3984916480 bytes.
            String line = bufferedReader.readLine();
            String[] split = line.split("\\s+");
            for (String value : split) {
                // Logs each whitespace-separated token, using the whole line as the log tag.
                Logger.i(line, value + "\t");
            }
            // Integer.valueOf throws for values above Integer.MAX_VALUE kB. That error, like any
            // read or parse error, leaves unused at 0 before formatting.
            unused = new Long(((long) Integer.valueOf(split[1]).intValue()) * 1024);
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Formatter.formatFileSize(context, unused);
    }

    /**
     * 通过 StorageManager 的存储卷统计磁盘总空间
     *
     */
    public static String getStorageTotal(final Context context) {
        final StorageManager storageManager = (StorageManager) NullSafeOps.safeGetSystemService(context, Context.STORAGE_SERVICE);
        try {
            // getVolumes is looked up by reflection, so any missing method, field or cast failure
            // below ends in the catch and returns "0".
            Method getVolumes = StorageManager.class.getDeclaredMethod("getVolumes");
            List<Object> volumes = (List<Object>) getVolumes.invoke(storageManager);
            long total = 0;
            for (Object volume : volumes) {
                Class<?> volumeClass = volume.getClass();
                // Each volume's int field "type" decides how it is handled. The first volume of
                // type 1 returns at once, discarding any type-0 sizes summed before it. The type-0
                // total is used only when no type-1 volume appears.
                int type = volumeClass.getField("type").getInt(volume);
                Logger.d("DeviceInfoUtils", "type: " + type);
                if (type == 1) {
                    long primaryStorageSize = 0;
                    int usdedivisor = 1024;
                    // API 26 and above use StorageStatsManager with divisor 1000. API 25 uses
                    // getPrimaryStorageSize with divisor 1024. Older levels start from 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        usdedivisor = 1000;
                        Method getFsUuid = volumeClass.getDeclaredMethod("getFsUuid");
                        String uuid = (String) getFsUuid.invoke(volume);
                        // Math.max turns getStorageTotalBytes' -1 failure value into 0, so the
                        // path-based fallback below can apply.
                        primaryStorageSize = Math.max(0, getStorageTotalBytes(context, uuid));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        Method getPrimaryStorageSize = StorageManager.class.getMethod("getPrimaryStorageSize");
                        primaryStorageSize =
                            (long) getPrimaryStorageSize.invoke(storageManager);
                    }
                    Method isMountedReadable = volumeClass.getDeclaredMethod("isMountedReadable");
                    Boolean mounted = (Boolean) isMountedReadable.invoke(volume);
                    if (mounted) {
                        Method getPath = volumeClass.getDeclaredMethod("getPath");
                        File path = (File) getPath.invoke(volume);
                        // The mounted path's total space is used only when the earlier query gave
                        // 0. An unmounted volume with no size reports 0.
                        if (primaryStorageSize == 0) {
                            primaryStorageSize = path.getTotalSpace();
                        }
                    }
                    // For example, 64,000,000,000 bytes with divisor 1000 is divided three times
                    // and formats as " 64.00 GB".
                    return formatBytes(primaryStorageSize, usdedivisor);
                }
                if (type == 0) {
                    Method isMountedReadable = volumeClass.getDeclaredMethod("isMountedReadable");
                    Boolean mounted = (Boolean) isMountedReadable.invoke(volume);
                    if (mounted) {
                        Method getPath = volumeClass.getDeclaredMethod("getPath");
                        File path = (File) getPath.invoke(volume);
                        total += path.getTotalSpace();
                    }
                }
            }
            // Type-0 volumes are summed with binary units. With none mounted, the result is 0,
            // formatted as " 0.00 B".
            return formatBytes(total, 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when reflection, a cast or a volume call throws.
        return "0";

    }

    /**
     * 通过 StorageStatsManager 获取指定存储卷的总字节数
     *
     */
    public static long getStorageTotalBytes(Context context, String uuidStr) {
        // Returns 0 below API 26, which is distinct from the -1 returned when the query fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 0;
        try {
            // A null UUID string selects StorageManager.UUID_DEFAULT. A malformed string throws in
            // UUID.fromString and yields -1.
            UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
            final StorageStatsManager stats =
                context.getSystemService(StorageStatsManager.class);
            return stats.getTotalBytes(uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    private static String formatBytes(float bytes, int unit) {

        int i;

        // Divides by unit while the value exceeds it, at most four times so i stays within UNITS.
        // For example, 1536 with unit 1024 becomes 1.5 and prints " 1.50 KB". A value equal to
        // unit is not divided, so 1024 prints as " 1024.00 B".
        for (i = 0; (bytes > unit) && (i < 4); i++) {
            bytes /= unit;
        }

        return SafeCalls.formatLocaleSafely(Locale.getDefault(), " %.2f %s", bytes, UNITS[i]);
    }


    private static String getHoneywellSerial() {
        // 从KV里面取
        String serial = "";
        String honeywellSn = "";
        try {
            // Reads the serial stored under its key in the STATION_APP_INFO KvStore. A failure to
            // open or read is logged and leaves "".
            KvStore store = KvStoreFactory.create("STATION_APP_INFO", false);
            honeywellSn = store.getString("HONEYWELL_SN");
        } catch (Exception e) {
            Logger.e("DeviceInfoUtils", Log.getStackTraceString(e));
        }
        // A null stored value yields "".
        if (honeywellSn != null) {
            serial = honeywellSn;
            return serial;
        }
        return serial;
    }

    private static String getBuildSerialOrProp() {
        // API 28 and above use Build.getSerial() and return "" if it throws. Older levels read the
        // ro.serialno property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String serial = "";
            try {
                serial = android.os.Build.getSerial();
            } catch (Exception e) {
                Logger.e("DeviceInfoUtils", (Throwable) e);
            }

            return serial;
        } else {
            return PddSystemProperties.get("ro.serialno");
        }
    }

    private static String getGsmSerial() {
        String serialNo = PddSystemProperties.get("vendor.gsm.serial");
        // A null property value gives "".
        if (serialNo == null) {
            return "";
        }
        int index = serialNo.indexOf(" ");
        // Keeps only the text before the first space, so "AB12 X" gives "AB12". A value starting
        // with a space (index 0) is returned whole.
        if (index > 0) {
            serialNo = SafeOperations.safeSubstringRange(serialNo, 0, index);
        }
        return serialNo;
    }

    private static String getProductSerial() {
        return PddSystemProperties.get("persist.sys.product.serialno");
    }


    private static float readThermalZone(int index) {
        Process ps = null;
        BufferedReader br = null;
        float temperature = -1.0f;
        try {
            // Runs cat in a child process and waits for it to exit before reading one line of its
            // output. The process is destroyed in finally.
            ps = Runtime.getRuntime().exec(String.format("cat sys/class/thermal/thermal_zone%d/temp", index));
            ps.waitFor();
            br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            String temperText = br.readLine();
            if (temperText != null) {
                temperature = Float.parseFloat(temperText);
                // Scales by magnitude: 45000 becomes 45.0, 450 becomes 45.0 and 45 stays 45.0.
                // Zero, negative, missing or unparsable readings fall through to -1.
                if (temperature > 1000.0f) {
                    return temperature / 1000;
                }
                if (temperature > 100) {
                    return temperature / 10;
                }
                if (temperature > 0) {
                    return temperature;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ps != null) {
                ps.destroy();
            }
            closeQuietly(br);
        }
        return -1.0f;
    }

    private static String getVendorGsmSerial() {
        String serialCode = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getCodeMethod = clazz.getMethod("get", String.class, String.class);
            // SystemProperties.get(key, default) is static, so the class passed as receiver is
            // ignored. Unlike getGsmSerial, the value is not cut at a space. The four caught
            // reflection errors leave "".
            serialCode = (String) getCodeMethod.invoke(clazz, "vendor.gsm.serial", "");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return serialCode;
    }
}
