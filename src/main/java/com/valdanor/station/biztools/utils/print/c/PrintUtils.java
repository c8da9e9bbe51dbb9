/*
 * Helpers for the Bluetooth printer flow: decoding Base64 gzip payloads, turning bytes and
 * addresses into text, resolving device names, and sending print-related reports. The reconnect
 * check and the show report both rely on isKnownPrinter, which prefix-matches a device name
 * against a list read from an AB value and cached in a static field. setFallbackDevice must run
 * before getDeviceName for its fallback name to be used. Most reports are CustomReport objects
 * with report id 91284 sent through ReportManager. Connect and print events go through
 * PmmReportUtil with id 91605 and are gated by an AB switch.
 */
package com.valdanor.station.biztools.utils.print.c;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.report.ReportManager;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.PmmReportUtil;
import com.melvetor.android.common.prefs.StationPrefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class PrintUtils {

    /**
     * The fallback pair is written only by setFallbackDevice and read only by getDeviceName, so
     * the name is used only for the device whose address was stored with it.
     */
    private static String fallbackName;
    private static String fallbackAddress;


    //Base64 解码后 gzip 解压
    public static byte[] gunzipBase64(String base64String) {
        // Null or empty input returns null without decoding, and null is also returned when the
        // bytes are not valid gzip, so callers must handle null.
        if (TextUtils.isEmpty(base64String)) {
            PLog.e("PrintUtils", "base64String is null ");
            return null;
        }
        byte[] gzipBytes = Base64Util.decode(base64String);
        try (
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayInputStream in = new ByteArrayInputStream(gzipBytes);
                GZIPInputStream ungzip = new GZIPInputStream(in)
        ) {
            byte[] buffer = new byte[256];
            int n;
            // Reads 256 bytes at a time until read returns -1 at the end of the stream.
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Logger.e("PrintUtils", e.getMessage());
        }
        return null;
    }

    //    byte数组转化成字符串
    public static String bytesToString(byte[] data) {
        // Each byte becomes one char by a plain cast, with no charset decoding, so 0x41 gives 'A'
        // while negative bytes become chars from 0xFF80 upward.
        char[] tempChars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            tempChars[i] = (char) data[i];
        }
        return new String(tempChars);
    }

    //    上报错误信息
    public static void reportError(Throwable e) {

        // The report carries the build name, the internal number and the full stack trace as
        // extras under report id 91284.
        HashMap<String, String> tagMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap, "version", AppInfo.getBuildName());
        NullSafeOps.safeMapPut(tagMap, "internal_no", "" + Foundation.getInstance().getAppTools().getInternalNo());
        NullSafeOps.safeMapPut(tagMap, "error_msg", "" + Log.getStackTraceString(e));
        CustomReport report = new CustomReport.CustomReportBuilder()
                .setExtras(tagMap)
                .setReportId(91284L)
                .build();
        ReportManager.getInstance().report(report);

    }

    public static String normalizeAddress(BluetoothDevice device) {
        // Strips colons and lowercases, so "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff"; a null
        // device throws a NullPointerException.
        return device.getAddress().replaceAll(":", "").toLowerCase();
    }

    public static String[] toHexStrings(byte[] romBytes) {
        String[] hexs = new String[romBytes.length];
        for (int i = 0; i < romBytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 gives "ff" rather than
            // "ffffffff"; a single digit is padded, so 10 gives "a" and then "0a".
            hexs[i] = Integer.toHexString(romBytes[i] & 0xff);
            if (NullSafeOps.safeStringLength(hexs[i]) < 2) {
                hexs[i] = "0" + hexs[i];
            }
        }
        return hexs;
    }

    /**
     * Both values are replaced together; passing null or empty strings turns the fallback off,
     * because getDeviceName checks both for emptiness.
     */
    public static void setFallbackDevice(String name, String address) {
        fallbackName = name;
        fallbackAddress = address;
    }

    public static String getDeviceName(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            String name = bluetoothDevice.getName();
            if (TextUtils.isEmpty(name)) {
                // The fallback name applies only when the AB switch is on, the stored address
                // equals this device's address, and the stored name is non-empty.
                if (AbUtils.isStation22400Enabled()
                        && !TextUtils.isEmpty(fallbackAddress)
                        && NullSafeOps.safeStringEquals(fallbackAddress, bluetoothDevice.getAddress())
                        && !TextUtils.isEmpty(fallbackName)) {
                    name = fallbackName;
                }

                // The report is sent whenever the system name is empty, even when the fallback
                // filled it in. hit_last_name shows whether it did, and printer_name keeps the
                // system value.
                HashMap<String, String> tagMap = new HashMap<>();
                NullSafeOps.safeMapPut(tagMap, "version", AppInfo.getBuildName());
                NullSafeOps.safeMapPut(tagMap, "internal_no", "" + Foundation.getInstance().getAppTools().getInternalNo());
                NullSafeOps.safeMapPut(tagMap, "error_type", "get_name_error");
                NullSafeOps.safeMapPut(tagMap, "printer_name", bluetoothDevice.getName());
                NullSafeOps.safeMapPut(tagMap, "hit_last_name", !TextUtils.isEmpty(name) ? "1" : "0");
                CustomReport report = new CustomReport.CustomReportBuilder()
                        .setExtras(tagMap)
                        .setReportId(91284L)
                        .build();
                ReportManager.getInstance().report(report);
                Logger.e("PrintUtils", "BluetoothDevice.getName() is " + name + ", of " + bluetoothDevice);
            }
            // This can still be null or empty when no fallback applied; "" is guaranteed only for
            // a null device.
            return name;
        }
        return "";
    }

    public static void reportShow(String from) {
        // Uses the saved printer name rather than a live device, so nothing is reported when no
        // name is saved or the name is not in the known list.
        String deviceName = StationPrefs.getPrinterName(); //获取设备名称
        if (isKnownPrinter(deviceName)) {
            HashMap<String, String> tags = new HashMap<>();
            NullSafeOps.safeMapPut(tags, "print_type", "show");
            NullSafeOps.safeMapPut(tags, "show_scene", from);
            NullSafeOps.safeMapPut(tags, "device_name", deviceName);
            CustomReport report = new CustomReport.CustomReportBuilder()
                    .setTags(tags)
                    .setReportId(91284L)
                    .build();
            ReportManager.getInstance().report(report);
            Logger.i("PrintUtils", "reportShowConnect " + from);
        }
    }

    public static void reportReconnect(String deviceName, int count, boolean success) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "print_type", "reconnect");
        // times_type separates counts of successful reconnects from counts of all attempts.
        NullSafeOps.safeMapPut(tags, "times_type", success ? "success" : "total");
        NullSafeOps.safeMapPut(tags, "count", "" + count);
        NullSafeOps.safeMapPut(tags, "device_name", deviceName);
        CustomReport report = new CustomReport.CustomReportBuilder()
                .setTags(tags)
                .setReportId(91284L)
                .build();
        ReportManager.getInstance().report(report);
    }

    public static boolean shouldReconnect(String deviceName, long serviceTime) {
        boolean isKnownPrinter = isKnownPrinter(deviceName);
        // With a 10000 ms threshold, a serviceTime 12 s in the past gives 12000 > 10000 and counts
        // as a disconnect, while exactly 10000 does not.
        boolean disconnect = isKnownPrinter && (System.currentTimeMillis() - serviceTime) > getDisconnectTime();
        if (disconnect) {
            // The disconnect is reported even when the reconnect AB switch is off; that switch
            // only decides the return value.
            reportDisconnect(deviceName);
        }
        return disconnect && AbTest.isTrue("ab_station_printer_reconnect_50600", false);
    }

    public static void reportConnectStart(BluetoothDevice device) {
        // The AB switch defaults to true, so reports go out unless it is turned off;
        // reportConnectResult and reportPrint check the same switch.
        if (!AbTest.isTrue("ab_station_printer_connect_51200", true)) {
            return;
        }

        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "connect");
        // connectStatus "1" marks the start of a connect, and "2" in reportConnectResult marks its
        // outcome.
        NullSafeOps.safeMapPut(tags, "connectStatus", "1");
        NullSafeOps.safeMapPut(tags, "deviceName", device.getName());

        HashMap<String, Long> longTags = new HashMap<>();
        NullSafeOps.safeMapPut(longTags, "date", TimeStamp.getRealLocalTimeV2());

        PmmReportUtil.reportPmmAll(91605,
                tags,
                null,
                longTags,
                null);
    }

    public static void reportConnectResult(BluetoothDevice device,
                                           boolean isSuccess,
                                           int times,
                                           Boolean useReflect) {
        if (!AbTest.isTrue("ab_station_printer_connect_51200", true)) {
            return;
        }

        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "connect");
        NullSafeOps.safeMapPut(tags, "connectStatus", "2");
        NullSafeOps.safeMapPut(tags, "deviceName", device.getName());
        NullSafeOps.safeMapPut(tags, "isSuccess", isSuccess ? "1" : "0");
        // A null useReflect leaves the reflect tag out entirely instead of reporting "0".
        if (useReflect != null) {
            NullSafeOps.safeMapPut(tags, "reflect", UnboxGuard.unboxBoolean(useReflect) ? "1" : "0");
        }
        NullSafeOps.safeMapPut(tags, "times", times + "");

        HashMap<String, Long> longTags = new HashMap<>();
        NullSafeOps.safeMapPut(longTags, "date", TimeStamp.getRealLocalTimeV2());

        PmmReportUtil.reportPmmAll(91605,
                tags,
                null,
                longTags,
                null);
    }

    public static void reportPrint(BluetoothDevice device) {
        if (!AbTest.isTrue("ab_station_printer_connect_51200", true)) {
            return;
        }

        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "event", "print");
        NullSafeOps.safeMapPut(tags, "isWriteCommand", "1");

        HashMap<String, String> stringTags = new HashMap<>();
        // Unlike the connect reports, this accepts a null device and simply omits the deviceName
        // tag.
        if (device != null) {
            NullSafeOps.safeMapPut(stringTags, "deviceName", device.getName());
        }

        PmmReportUtil.reportPmm(91605,
                tags,
                stringTags);
    }

    private static void reportDisconnect(String deviceName) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "print_type", "disconnect");
        NullSafeOps.safeMapPut(tags, "device_name", deviceName);
        CustomReport report = new CustomReport.CustomReportBuilder()
                .setTags(tags)
                .setReportId(91284L)
                .build();
        ReportManager.getInstance().report(report);
        Logger.i("PrintUtils", "reportDisconnect " + deviceName);
    }

    private static long getDisconnectTime() {
        String value = Configuration.getInstance().getConfiguration("station_base.print_disconnect_time", "");
        // The config value is a string; 10000 ms is passed as the default to parseLong.
        return NumberUtils2.parseLong(value, 10000L);
    }

    /**
     * Filled on the first isKnownPrinter call that has a non-empty name while the protect switch
     * is off, then kept for the life of the process, so later changes to the AB list are not
     * picked up.
     */
    private static List<String> protectedDeviceNames;

    // 按设备名前缀匹配打印机型号列表
    private static boolean isKnownPrinter(String deviceName) {
        // When the protect switch is on, matching is skipped and every name counts as unknown.
        boolean isPrinterManageEnabled = (!TextUtils.isEmpty(deviceName))
                && !AbTest.isTrue("ab_station_printer_protect_50600", false);
        if (isPrinterManageEnabled) {
            if (protectedDeviceNames == null) {
                String stringValue = AbTest.getStringValue("ab_printer_device_name_50600", "");
                // An empty AB value falls back to the built-in semicolon-separated list.
                protectedDeviceNames = Arrays.asList(NullSafeOps.safeStringSplit(TextUtils.isEmpty(stringValue) ? "XP-P325B-D1;XP-P322B-D1;KM-360A-D1;HM-A300ES-D1;HM-A300L-D1" : stringValue, ";"));
            }
            Iterator iterator = NullSafeOps.safeIterator(protectedDeviceNames);
            while (iterator.hasNext()) {
                String it = (String) iterator.next();
                // Matching is by prefix: with the list "A;B;" the name "B-77" matches the second
                // entry. Empty entries, such as the one after a trailing ";", are skipped because
                // every string starts with "".
                if (!TextUtils.isEmpty(it) && deviceName.startsWith(it)) {
                    return true;
                }
            }
        }
        return false;
    }

}
