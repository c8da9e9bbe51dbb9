/*
 * Wraps privacy- and device-sensitive Android and Java calls behind one replaceable ApiPolicy held
 * in a static volatile field. Most public methods ask the policy on every call. When it allows,
 * they forward to the platform call. When it refuses, they capture the current stack trace, hand
 * it to the policy under the scene "SENSITIVE_API", and either skip a void action or return a
 * placeholder such as an empty collection, empty string, zero, false or null. The Android ID read
 * from secure settings is memoised in a shared concurrent map, and setPolicy swaps the policy for
 * all later calls.
 */
package xmg.mobilebase.sensitiveapi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.Ringtone;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import xmg.mobilebase.filemanager.FileDeleter;

public class SensitiveApiGuard {

    /**
     * Every wrapper reads this field afresh, so a policy installed through setPolicy takes effect
     * on each thread's next call. Volatile makes the new reference visible without locking. The
     * field is initialised once, when the class loads.
     */
    private static volatile ApiPolicy policy = createDefaultPolicy();
    /**
     * Shared cache filled by getCachedValue. The only key used here is the Android ID key from
     * getSecureSetting. Nothing in this class removes entries, so a cached value stays for as long
     * as the class is loaded.
     */
    private static final ConcurrentHashMap<String, Object> valueCache = new ConcurrentHashMap<>();


    public static Set<BluetoothDevice> getBondedBluetoothDevices(BluetoothAdapter bluetoothAdapter) {
        if (!policy.isAllowed()) {
            // The Throwable is created inside the wrapper, so the captured trace includes the
            // frame of whoever called this guard. It is only turned into text and passed on, never
            // thrown. Every refused path below follows the same pattern.
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // A fresh, modifiable empty set is returned rather than null, so callers can iterate
            // or add without a null check.
            return new HashSet<>();
        }

        return bluetoothAdapter.getBondedDevices();
    }

    public static boolean isBluetoothEnabled(BluetoothAdapter bluetoothAdapter) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }

        return bluetoothAdapter.isEnabled();

    }

    public static boolean enableBluetooth(BluetoothAdapter bluetoothAdapter) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }

        return bluetoothAdapter.enable();

    }


    public static int checkSelfPermission(Context context, String permission) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // A denied check returns PackageManager.PERMISSION_DENIED, so callers see the
            // permission as not held.
            return PackageManager.PERMISSION_DENIED;
        }

        return context.checkSelfPermission(permission);

    }

    public static File[] getExternalMediaDirs(Context context) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // A zero-length array rather than null, so loops over the result simply run no times.
            return new File[0];
        }

        return context.getExternalMediaDirs();
    }

    public static File[] getExternalCacheDirs(Context context) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File[0];
        }

        return context.getExternalCacheDirs();
    }

    public static File getExternalCacheDir(Context context) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // A refusal yields a File with an empty path instead of null, so callers that only
            // check for null will go on to use it.
            return new File("");
        }

        return context.getExternalCacheDir();
    }

    public static File getExternalFilesDir(Context context, String type) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File("");
        }

        return context.getExternalFilesDir(type);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File[0];
        }

        return context.getExternalFilesDirs(type);
    }

    public static Object getSystemService(Context context, Class clz) {
        // Only TelephonyManager requests are gated; every other service class passes straight
        // through. The policy check comes second in the condition, so isAllowed is not even
        // evaluated for other classes and no report is made for them.
        if (TelephonyManager.class.equals(clz) && !policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return null;
        }

        return context.getSystemService(clz);
    }

    public static void vibrate(Vibrator vibrator, long milliseconds) {
        // Void actions are simply skipped when refused; apart from the report, the caller gets no
        // signal that nothing happened.
        if (policy.isAllowed()) {
            vibrator.vibrate(milliseconds);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void startRecording(AudioRecord audioRecord) {
        if (policy.isAllowed()) {
            audioRecord.startRecording();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Start, stop and release of an AudioRecord are each gated independently, so the policy is
     * asked again on every one of these calls.
     */
    public static void stopRecording(AudioRecord audioRecord) {
        if (policy.isAllowed()) {
            audioRecord.stop();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void releaseAudioRecord(AudioRecord audioRecord) {
        if (policy.isAllowed()) {
            audioRecord.release();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (policy.isAllowed()) {
            // Like acquire, release is gated by its own policy check at the moment it is called.
            wakeLock.release();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void acquireWakeLock(PowerManager.WakeLock wakeLock) {
        if (policy.isAllowed()) {
            wakeLock.acquire();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * When allowed, the platform call may still throw IOException. When refused, this returns null
     * without throwing, so callers must handle both outcomes.
     */
    public static BluetoothSocket createRfcommSocket(BluetoothDevice bluetoothDevice, UUID uuid) throws IOException {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return null;
        }

        return bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
    }

    public static void openCamera(CameraManager cameraManager, String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
        // A refused call skips openCamera without throwing CameraAccessException, and this method
        // never invokes the callback, so a caller waiting on the state callback gets no signal.
        if (policy.isAllowed()) {
            cameraManager.openCamera(cameraId, callback, handler);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static String getRingtoneTitle(Ringtone ringtone, Context context) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }

        return ringtone.getTitle(context);
    }


    public static boolean deleteFile(File f) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }

        // Deletion is delegated to FileDeleter.deleteUnlessBlocked and its result is returned as
        // is. A refused call reports and returns false, the same value a failed deletion gives.
        return FileDeleter.deleteUnlessBlocked(f);
    }

    public static Uri getImageContentUri(String volumeName) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // An empty Uri built with no scheme or path is returned in place of null.
            return new Uri.Builder().build();
        }

        return MediaStore.Images.Media.getContentUri(volumeName);
    }

    public static Uri getVideoContentUri(String volumeName) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new Uri.Builder().build();
        }

        return MediaStore.Video.Media.getContentUri(volumeName);
    }

    public static File getExternalStorageDirectory() {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File("");
        }

        return Environment.getExternalStorageDirectory();
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (policy.isAllowed()) {
            // When refused, no request is made, so the activity receives no permission result for
            // requestCode from this call.
            activity.requestPermissions(permissions, requestCode);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void exitRuntime(Runtime runtime, int i) {
        if (policy.isAllowed()) {
            // When allowed, Runtime.exit does not return. When refused, the process keeps running
            // and this method returns normally.
            runtime.exit(i);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void startCameraPreview(Camera camera) {
        if (policy.isAllowed()) {
            camera.startPreview();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void setPolicy(ApiPolicy apiPolicy) {
        // Null is rejected with a NullPointerException whose message is "impl", so the field never
        // holds null and wrappers can call it without checking. Calls that have already passed
        // isAllowed keep their decision.
        policy = Objects.requireNonNull(apiPolicy, "impl");
    }

    /**
     * 创建一个可以后续运行时替换的实例对象
     */
    private static ApiPolicy createDefaultPolicy() {
        // Invoked only from the initializer of the policy field, during class initialization.
        return new PlaySessionConfigLoader();
    }

    public static String getDefaultUserAgent(Context context) {

        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }

        return WebSettings.getDefaultUserAgent(context);
    }

    public static void killProcess(int pid) {
        if (policy.isAllowed()) {
            // When refused, the process with this pid is left running.
            android.os.Process.killProcess(pid);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static String getHostAddress(InetAddress address) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }

        return address.getHostAddress();
    }

    public static String getSimOperator(TelephonyManager telephonyManager) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return telephonyManager.getSimOperator();
    }

    public static String getSimOperatorName(TelephonyManager telephonyManager) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return telephonyManager.getSimOperatorName();
    }


    public static int getPhoneType(TelephonyManager telephonyManager) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // Zero is the placeholder for the int getters here. For phone type it equals
            // TelephonyManager.PHONE_TYPE_NONE.
            return 0;
        }
        return telephonyManager.getPhoneType();
    }


    public static String getNetworkExtraInfo(NetworkInfo networkInfo) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return networkInfo.getExtraInfo();
    }

    public static List<ResolveInfo> queryIntentActivities(PackageManager packageManager, Intent intent, int flags) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
        return packageManager.queryIntentActivities(intent, flags);
    }


    public static Intent getLaunchIntentForPackage(PackageManager packageManager, String packageName) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // Unlike most refusals, this one returns null, so callers must null-check before
            // starting the intent. The platform call itself also returns null when the package has
            // no launch activity.
            return null;
        }
        return packageManager.getLaunchIntentForPackage(packageName);
    }


    public static Enumeration<InetAddress> getInetAddresses(NetworkInterface networkInterface) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // Returns null rather than an empty Enumeration, so callers must null-check before
            // iterating.
            return null;
        }

        return networkInterface.getInetAddresses();
    }

    private static void reportSensitiveCall(String log) {
        // Reads policy again instead of reusing the reference that refused the call. If setPolicy
        // runs in between, the report goes to the newly installed policy. Every report uses the
        // fixed scene "SENSITIVE_API".
        policy.report("SENSITIVE_API", log);
    }

    /**
     * Check-then-put is not atomic: two threads missing at once may both call the provider, and
     * the last put wins. A null result from the provider is returned without being cached,
     * because ConcurrentHashMap does not accept null values.
     */
    private static Object getCachedValue(String cacheKey, ValueProvider provider) {
        if (valueCache.containsKey(cacheKey)) {
            // Nothing removes entries, so once containsKey is true, get returns a non-null value.
            return valueCache.get(cacheKey);
        }
        Object value = provider.provide();
        if (value != null) {
            valueCache.put(cacheKey, value);
        }
        return value;
    }


    public static String getSecureSetting(ContentResolver contentResolver, String name) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }

        // Only ANDROID_ID goes through the cache; every other name is read from the resolver each
        // time. The policy check stays in front of the cache, so a refused call returns "" even
        // after the ID has been cached.
        if (Settings.Secure.ANDROID_ID.equals(name)) {
            // The cache key is fixed and not tied to the resolver, so the first resolver that
            // fills it serves all later callers. The cast holds because the provider returns only
            // a String or null.
            return (String) getCachedValue("getSystemAndroidId", new ValueProvider() {
                @Override
                public Object provide() {
                    String androidId = Settings.Secure.getString(contentResolver, name);
                    // A null or empty first read is retried once. If the retry is still null,
                    // it is returned uncached; an empty string is cached and returned from then on.
                    if (TextUtils.isEmpty(androidId)) {
                        androidId = Settings.Secure.getString(contentResolver, name);
                    }

                    return androidId;
                }
            });
        }

        // Other secure settings are read uncached, and the platform returns null for a name that
        // has no value.
        return Settings.Secure.getString(contentResolver, name);
    }

    public static String getSystemSetting(ContentResolver contentResolver, String name) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        // ANDROID_ID is a secure setting, so a lookup for it here is routed to getSecureSetting
        // and shares its cache. On that path the policy is asked twice. A refusal here returns
        // before the second check, so only one report is sent.
        if (Settings.Secure.ANDROID_ID.equals(name)) {
            return getSecureSetting(contentResolver, name);
        }

        // Other names are read from system settings, uncached.
        return Settings.System.getString(contentResolver, name);
    }

    public static String getNetworkOperatorName(TelephonyManager telephonyManager) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }

        return telephonyManager.getNetworkOperatorName();
    }

    public static String getNetworkOperatorLabel(TelephonyManager telephonyManager) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }

        return telephonyManager.getNetworkOperatorName();
    }

    public static int getIpAddress(WifiInfo wifiInfo) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }

        return wifiInfo.getIpAddress();
    }

    public static int getNetworkId(WifiInfo wifiInfo) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }

        return wifiInfo.getNetworkId();
    }

    public static int getRssi(WifiInfo wifiInfo) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }

        return wifiInfo.getRssi();
    }

    public static int getLinkSpeed(WifiInfo wifiInfo) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }

        return wifiInfo.getLinkSpeed();
    }

    public static String getWifiSsid(WifiInfo wifiInfo) {
        return "";
    }

    public static String getWifiBssid(WifiInfo wifiInfo) {
        return "";
    }

    public static List<WifiConfiguration> getConfiguredNetworks(WifiManager wifiManager) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }

        return wifiManager.getConfiguredNetworks();
    }

    public static ServiceState getServiceState(TelephonyManager telephonyManager) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // A newly constructed ServiceState rather than null, so callers can read it. Its
            // values are the class defaults, not the device's.
            return new ServiceState();
        }
        return telephonyManager.getServiceState();
    }

    public static List<ScanResult> getScanResults(WifiManager wifiManager) {

        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }

        return wifiManager.getScanResults();
    }

    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {

        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // Returns null when refused. Passing that null on to getIpAddress or the other
            // WifiInfo wrappers is harmless only while the policy keeps refusing, because they
            // dereference their argument only after an allow.
            return null;
        }

        return wifiManager.getConnectionInfo();
    }


    public static void listenPhoneState(TelephonyManager telephonyManager, PhoneStateListener listener, int events) {
        if (policy.isAllowed()) {
            // When refused, the listener is never registered, so it receives no phone-state
            // callbacks from this call.
            telephonyManager.listen(listener, events);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static List<CellInfo> getAllCellInfo(TelephonyManager telephonyManager) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }

        // getAllCellInfo exists from API 17 (JELLY_BEAN_MR1). On older releases an empty list is
        // returned without a report, because the policy did allow the call.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return telephonyManager.getAllCellInfo();
        } else {
            return new ArrayList<>();
        }
    }


    public static Location getLastKnownLocation(LocationManager locationManager, String provider) {

        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // A refusal builds a Location that names the requested provider but carries default
            // zero coordinates. A null check cannot tell it apart from a real fix, whereas the
            // platform call returns null when there is no last fix.
            return new Location(provider);
        }
        return locationManager.getLastKnownLocation(provider);
    }


    public static void setPrimaryClip(ClipboardManager clipboardManager, ClipData clipData) {

        if (policy.isAllowed()) {
            // Writing the clipboard is gated like reading it; a refused call leaves the clipboard
            // unchanged.
            clipboardManager.setPrimaryClip(clipData);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static boolean registerSensorListener(SensorManager sensorManager, SensorEventListener listener, Sensor sensor, int samplingPeriodUs) {
        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }

        // Returns the platform's success flag. A refusal also gives false, so callers see it as a
        // failed registration.
        return sensorManager.registerListener(listener, sensor, samplingPeriodUs);
    }

    public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {

        if (policy.isAllowed()) {
            // Exact and inexact alarms share the same gate. A refused call schedules nothing, so
            // the PendingIntent is not fired because of this call.
            alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void setAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (policy.isAllowed()) {
            alarmManager.set(type, triggerAtMillis, operation);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static Sensor getDefaultSensor(SensorManager sensorManager, int type) {

        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // Null matches what the platform returns when no sensor of that type exists, so
            // callers treat a refusal as an absent sensor.
            return null;
        }

        return sensorManager.getDefaultSensor(type);
    }

    public static void requestLocationUpdates(LocationManager locationManager, String provider, long minTime, float minDistance, LocationListener listener) {

        if (policy.isAllowed()) {
            // When refused, the listener is never registered and receives no location updates.
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static ClipData getPrimaryClip(ClipboardManager clipboardManager) {

        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // Null matches the platform's result for an empty clipboard, so callers cannot tell a
            // refusal from no clip.
            return null;
        }
        return clipboardManager.getPrimaryClip();
    }

    public static int getProfileConnectionState(BluetoothAdapter bluetoothAdapter, int profile) {

        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            // Zero equals BluetoothProfile.STATE_DISCONNECTED, so a refusal reads as a
            // disconnected profile.
            return 0;
        }
        return bluetoothAdapter.getProfileConnectionState(profile);
    }

    public static boolean startBluetoothDiscovery(BluetoothAdapter bluetoothAdapter) {

        if (!policy.isAllowed()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }
        // A refusal gives false, the same value the platform returns when discovery cannot start.
        return bluetoothAdapter.startDiscovery();
    }

    /**
     * Deferred computation for getCachedValue. provide runs only on a cache miss and may return
     * null, which is passed back without being cached.
     */
    private interface ValueProvider {

        Object provide();
    }

}
