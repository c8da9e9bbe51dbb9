/*
 * Static helpers for the remote config code, covering several areas. Version strings are matched
 * against range lists: matchVersionRange splits the list, matchVersionSection parses each
 * bracketed section, and the bound checks decide each end through compareVersion. AES, RSA and
 * SHA256WithRSA helpers share one IV, fetched lazily from RemoteConfig's provider and kept in
 * static fields. Stream and file helpers include a temp-file-then-rename write. Old and new config
 * maps are diffed, and updates are logged in delayed chunks on a background handler. Process and
 * environment checks gate where config work runs.
 */
package com.valdanor.pinduoduo.arch.config.security;

import android.app.ActivityManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.BuildInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.model.ConfigGroup;
import com.valdanor.pinduoduo.arch.config.model.FullValue;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.internal.util.EnvUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ConfigUtils {
    /**
     * Cipher transformation strings used by the RSA and AES helpers below; the PKCS7 one serves
     * both encryption and the default decryption path, while PKCS5 is used only by
     * decryptAesPkcs5.
     */
    private static String rsaTransformation = "RSA/ECB/PKCS1Padding";
    private static String aesPkcs5Transformation = "AES/CBC/PKCS5Padding";
    private static String aesPkcs7Transformation = "AES/CBC/PKCS7Padding";
    /**
     * Checked by getAppVersionString before recomputing, but only getBuildVersionString writes its
     * own cache field.
     */
    private static String cachedAppVersion;
    private static String cachedBuildVersion;
    /**
     * Built once from getIvBytes and then reused by every AES call that does not pass its own IV;
     * the lazy set is not synchronized.
     */
    private static IvParameterSpec ivParameterSpec;
    private static byte[] ivBytes;
    private static final Random random = new Random();

    /**
     * A null pattern accepts any input, and a null input is compared as an empty string, so
     * matchesExpected(null, "") is true while matchesExpected(null, "a") is false.
     */
    public static boolean matchesExpected(String input, String pattern) {
        if (pattern == null)
            return true;
        if (input == null)
            input = "";

        return SafeCalls.stringEquals(input, pattern);
    }

    /**
     * Linear scan; a null or empty array never contains the target.
     */
    public static boolean contains(int[] input, int target) {
        if (input == null || input.length == 0) {
            return false;
        }

        for (int i = 0; i < input.length; i++) {
            if (target == SafeCalls.arrayGet(input, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks ActivityManager's running process list, skipping null entries, and compares process
     * names exactly; a missing service, a null list or any thrown error all give false.
     */
    public static boolean isProcessRunning(String processName) {
        if (TextUtils.isEmpty(processName)) {
            Logger.w("PinRC.MUtils", "isProcessRunning processName is empty");
            return false;
        } else {
            try {
                ActivityManager activityManager = (ActivityManager) Foundation.getInstance().getApplication().getSystemService("activity");
                if (activityManager != null) {
                    List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                    if (processes != null) {
                        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();

                        while (true) {
                            ActivityManager.RunningAppProcessInfo info;
                            do {
                                if (!iterator.hasNext()) {
                                    return false;
                                }

                                info = iterator.next();
                            } while (info == null);

                            if (processName.equals(info.processName)) {
                                return true;
                            }
                        }
                    }
                }

                return false;
            } catch (Throwable e) {
                Logger.e("PinRC.MUtils", "isProcessRunning exception", e);
                return false;
            }
        }
    }

    /**
     * Sums the string lengths, skipping null or empty entries, for example {"ab", "", "cde"} gives
     * 5; a null or empty set gives 0.
     */
    public static long totalLength(Set<String> strings) {
        long total = 0L;
        if (strings == null || strings.isEmpty()) {
            return total;
        }

        for (String str : strings) {
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            total += (long) SafeCalls.length(str);
        }

        return total;
    }

    /**
     * RemoteConfig.updateConfig applies a config header only where updates run.
     */
    public static boolean isUpdatePddConfigEnabled() {
        return canWorkInCurrentProcess();
    }

    /**
     * Interface cost of AB reads is recorded where CoreCostMonitor records it: the main process.
     */
    public static boolean isAbCostReportEnabled() {
        return isDebugEnabled();
    }

    /**
     * Debug builds always pass. Otherwise this is true only when no running process is named after
     * the app's package and the test environment flag is on.
     */
    public static boolean canWorkInCurrentProcess() {
        if (isDebugEnabled()) {
            return true;
        }
        return !isProcessRunning(Foundation.getInstance().getApplication().getPackageName()) && isTestEnabled();
    }

    /**
     * The key embeds the current version name, so after an app upgrade the old flag is no longer
     * found under the new key.
     */
    public static String getAbUpgradedKey() {
        return "KEY_AB_UPGRADED_FOR_APP_VER_" + Foundation.getInstance().getAppTools().getVersionName();
    }

    /**
     * Same scheme as getAbUpgradedKey, but keyed by the build version from BuildInfo.
     */
    public static String getExpUpdatedKey() {
        return "exp_updated_for_app_ver_" + BuildInfo.getBuildVersion();
    }

    /**
     * Each character independently picks one of three kinds: an upper-case letter (codes 65 to 90
     * after rounding), a lower-case letter (97 to 122), or a single digit 0 to 9. A length of zero
     * or less yields an empty string.
     */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < length; ++i) {
            int kind = random.nextInt(3);
            switch (kind) {
                case 0:
                    builder.append((char) ((int) Math.round(Math.random() * 25.0D + 65.0D)));
                    break;
                case 1:
                    builder.append((char) ((int) Math.round(Math.random() * 25.0D + 97.0D)));
                    break;
                case 2:
                    builder.append(random.nextInt(10));
            }
        }

        return builder.toString();
    }

    /**
     * Appends the first seven characters of MD5Utils.digest over the 25 random characters, so the
     * id carries a short check derived from its own prefix.
     */
    public static String generateRandomId() {
        String id = randomString(25);
        id = id + SafeCalls.substring(MD5Utils.digest(id.getBytes()), 0, 7);
        return id;
    }

    /**
     * Any failure, including a null or non-numeric string such as "12a", is logged and replaced by
     * defaultValue.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Throwable e) {
            Logger.e("PinRC.MUtils", "parseInt exception", e);
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Throwable e) {
            Logger.e("PinRC.MUtils", "parseLong exception", e);
            return defaultValue;
        }
    }

    /**
     * Copies the whole stream through a 4 KB buffer until read returns zero or less. On
     * IOException it logs and returns null. Closing bufferedInput also closes the caller's stream.
     */
    public static byte[] getBytesByInputStream(InputStream inputStream) {
        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(byteOutput);
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = bufferedInput.read(buffer)) > 0) {
                bufferedOutput.write(buffer, 0, read);
            }

            bufferedOutput.flush();
            return byteOutput.toByteArray();
        } catch (IOException e) {
            Logger.e("PinRC.MUtils", "getBytesByInputStream error", e);
        } finally {
            closeQuietly(bufferedOutput);
            closeQuietly(bufferedInput);
        }
        return null;
    }

    private static byte[] getIvBytes() {
        // Retries the provider on every call while the bytes are still null or empty, so a failed
        // first fetch is not cached.
        if (ivBytes == null || ivBytes.length == 0) {
            ivBytes = RemoteConfig.getProvider().getBytes(3);
            Logger.i("PinRC.MUtils", "get iv size is %s", (ivBytes == null ? 0 : ivBytes.length));
        }

        return ivBytes;
    }

    /**
     * Only removes a plain file that still exists; after a successful rename the temp path no
     * longer exists, so nothing is deleted.
     */
    private static void deleteTempFile(File file) {
        if (file == null) {
            return;
        } else {
            if (SafeCalls.exists(file)) {
                if (file.isFile()) {
                    Storage.deleteFile(file, "BS");
                    Logger.i("PinRC.MUtils", "write file fail, delete temp file: " + !file.exists());
                }
            }
        }
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE. Any failure is logged, reported with the EncryptDataNUll
     * code, and turned into a null result.
     */
    private static byte[] aesEncrypt(byte[] data, Key key, IvParameterSpec iv) {

        try {
            Cipher cipher = Cipher.getInstance(aesPkcs7Transformation);
            cipher.init(1, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.e("PinRC.MUtils", "AESEncrypt fail. " + SafeCalls.getMessage(e));
            ErrorReporter.reportCode(FailureType.EncryptDataNUll.code, SafeCalls.getMessage(e));
        }

        return null;
    }

    /**
     * Mode 2 is Cipher.DECRYPT_MODE. The transformation is chosen by the caller, and failures, for
     * example a wrong key or bad padding, are reported as DecryptFailure and give null.
     */
    private static byte[] aesDecrypt(byte[] data, Key key, IvParameterSpec iv, String transformation) {

        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(2, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.e("PinRC.MUtils", "AESDecrypt fail. " + SafeCalls.getMessage(e));
            ErrorReporter.reportCode(FailureType.DecryptFailure.code, SafeCalls.getMessage(e));
        }

        return null;
    }

    /**
     * Expects X.509-encoded RSA public key bytes; an invalid spec or missing algorithm yields null
     * rather than an exception.
     */
    private static PublicKey restorePublicKey(byte[] keyBytes) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            Logger.e("PinRC.MUtils", "restorePublicKey fails. msg: " + e.getMessage());
            return null;
        }
    }

    public static IvParameterSpec getIvParameterSpec() {
        try {
            // If getIvBytes returns null, the IvParameterSpec constructor throws. The error is
            // reported and null is returned, and because the field stays null the next call tries
            // again.
            if (ivParameterSpec == null) {
                ivParameterSpec = new IvParameterSpec(getIvBytes());
            }
        } catch (Throwable e) {
            Logger.e("PinRC.MUtils", "generate iv exception ", e);
            ErrorReporter.reportCode(FailureType.GenerateIvException.code, SafeCalls.stackTraceString(e));
        }

        return ivParameterSpec;
    }

    /**
     * "-∞" means no lower limit. When inclusive, the version passes unless it is strictly lower
     * than the bound. When exclusive, the bound must be strictly lower than the version, so "1.0"
     * does not pass "(1.0".
     */
    private static boolean isAboveLowerBound(String version, boolean inclusive, String lowerBound) {
        if (TextUtils.equals(lowerBound, "-∞")) {
            return true;
        } else {
            return inclusive ? !compareVersion(version, lowerBound, true) : compareVersion(lowerBound, version, false);
        }
    }

    /**
     * "+∞" means no upper limit. When inclusive, the version passes unless the bound is strictly
     * lower than it. When exclusive, the version must be strictly lower, so "2.0" fails "2.0)" but
     * passes "2.0]".
     */
    private static boolean isBelowUpperBound(String version, boolean inclusive, String upperBound) {
        if (TextUtils.equals(upperBound, "+∞")) {
            return true;
        } else {
            return inclusive ? !compareVersion(upperBound, version, true) : compareVersion(version, upperBound, false);
        }
    }

    /**
     * Both square brackets count as inclusive, so the section is read by bracket shape, not by
     * which side the bracket sits on.
     */
    private static boolean isInclusiveBracket(char bracket) {
        return bracket == '[' || bracket == ']';
    }

    /**
     * Close errors are logged and swallowed, so cleanup in finally blocks never masks the original
     * exception.
     */
    public static void closeQuietly(Closeable closeable) {

        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.e("PinRC.MUtils", SafeCalls.getMessage(e));
            }
        }

    }

    /**
     * Reads until end of stream and returns everything read. The caller's stream is left open for
     * the caller to close, while closing the byte-array output has no effect on the result.
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = null;

        try {
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];

            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    return output.toByteArray();
                }

                output.write(buffer, 0, read);
            }
        } finally {
            closeQuietly(output);
        }
    }

    /**
     * The asset stream is closed in finally even when reading throws; the IOException from open or
     * read still reaches the caller.
     */
    public static byte[] readAssetBytes(String assetName) throws IOException {

        AssetManager assets = Foundation.getInstance().getApplication().getAssets();
        InputStream inputStream = null;

        try {
            inputStream = assets.open(assetName);
            return readStream(inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        BufferedInputStream inputStream = null;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            return readStream(inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Creates the directory if needed, then writes the data to a uniquely timestamped temp file
     * beside the target.
     */
    public static void safelyWriteToFile(byte[] data, String dirPath, String fileName) throws IOException {
        File dir = new File(dirPath);
        if (!SafeCalls.exists(dir)) {
            boolean created = dir.mkdirs();
            Logger.i("PinRC.MUtils", "safelyWriteToFile: %s not exist, create dir result: %s", dirPath, created);
        }

        File targetFile = new File(dirPath, fileName);
        File tempFile = new File(dirPath, fileName + ".temp-" + System.currentTimeMillis());
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        // write to a temp file first, then rename it over the target
        try {
            // createNewFile returns false when a file with the temp name already exists, and the
            // write is aborted rather than overwriting it.
            if (!tempFile.createNewFile()) {
                throw new IOException("safelyWriteToFile: create temp file fails");
            }

            inputStream = new BufferedInputStream(new ByteArrayInputStream(data));
            outputStream = new FileOutputStream(tempFile);
            byte[] buffer = new byte[4096];

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            outputStream.flush();
            // Forcing the bytes to disk before the rename means the target is replaced only by
            // fully stored content, so a crash leaves either the old file or the new one.
            outputStream.getFD().sync();
            Logger.i("PinRC.MUtils", "safelyWriteToFile: file length changes from %s to %s", targetFile.length(), tempFile.length());
            if (!tempFile.renameTo(targetFile)) {
                throw new IOException("tempFile rename fail");
            }
        } finally {
            // Runs on both success and failure: on failure the partial temp file is removed, and
            // any IOException still propagates to the caller.
            deleteTempFile(tempFile);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }

    }

    /**
     * Decrypts with an RSA public key given as Base64 text. A null input, undecodable key text or
     * any cipher failure gives null.
     */
    public static byte[] rsaDecrypt(byte[] data, String publicKey) {
        if (data == null) {
            return null;
        } else {
            byte[] keyBytes = loadKeyBytes(publicKey);
            if (keyBytes == null) {
                return null;
            } else {
                PublicKey key = restorePublicKey(keyBytes);

                try {
                    Cipher cipher = Cipher.getInstance(rsaTransformation);
                    cipher.init(2, key);
                    return cipher.doFinal(data);
                } catch (Exception e) {
                    Logger.e("PinRC.MUtils", "RSADecrypt fail. " + SafeCalls.getMessage(e));
                    return null;
                }
            }
        }
    }

    public static byte[] decryptAesPkcs7(byte[] data, Key key, IvParameterSpec iv) {

        return aesDecrypt(data, key, iv, aesPkcs7Transformation);
    }

    /**
     * Wraps the raw bytes as an AES key and uses the shared IV; a null data array short-circuits
     * to null before any key is built.
     */
    static byte[] decryptAesWithRawKey(byte[] data, byte[] rawKey) {

        return data == null ? null : decryptAesPkcs7(data, new SecretKeySpec(rawKey, "AES"), getIvParameterSpec());
    }

    /**
     * Base64 decoding through okio; text that is not valid Base64 gives null instead of throwing.
     */
    public static byte[] loadKeyBytes(String encoded) {
        ByteString bytes = ByteString.decodeBase64(encoded);
        return bytes != null ? bytes.toByteArray() : null;
    }

    /**
     * Both the key and the signature arrive as Base64 text. If either fails to decode, or any step
     * throws, the result is false, so callers see only verified or not verified.
     */
    static boolean verifySignature(byte[] data, String signature, String publicKey) {
        try {
            Signature sig = Signature.getInstance("SHA256WithRSA");
            byte[] publicKeyBytes = loadKeyBytes(publicKey);
            byte[] encryptedSignature = loadKeyBytes(signature);
            if (publicKeyBytes != null && encryptedSignature != null) {
                sig.initVerify(restorePublicKey(publicKeyBytes));
                sig.update(data);
                return sig.verify(encryptedSignature);
            }
        } catch (Exception e) {
            Logger.e("PinRC.MUtils", "verifySign fail: " + SafeCalls.getMessage(e));
        }
        return false;
    }


    /**
     * The response again with the given bytes as its body, for a body that was already read.
     */
    static Response rebuildResponse(Response response, byte[] data) {
        // Keeps the original status, headers and content type. Only the body is replaced, which
        // lets the returned response be read again.
        return response.newBuilder().body(ResponseBody.create(response.body().contentType(), data)).build();
    }

    static Request attachRequestBody(Request request, byte[] data) {
        // Keeps the HTTP method and the old body's content type; the incoming request must already
        // have a body, since its content type is read.
        return request.newBuilder().method(request.method(), RequestBody.create(request.body().contentType(), data)).build();
    }

    /**
     * Same as decryptAesWithIv except for the PKCS5 transformation; both use the shared IV.
     */
    public static byte[] decryptAesPkcs5(byte[] data, Key key) {

        return aesDecrypt(data, key, getIvParameterSpec(), aesPkcs5Transformation);
    }

    public static byte[] decryptAesWithIv(byte[] data, Key key) {

        return decryptAesPkcs7(data, key, getIvParameterSpec());
    }

    public static byte[] encryptAesWithIv(byte[] data, Key key) {

        return aesEncrypt(data, key, getIvParameterSpec());
    }

    /**
     * Joins the first three dot-separated parts with dashes, so "6.12.3" becomes "6-12-3". Any
     * further parts are ignored after the error log.
     */
    public static String getAppVersionString() {
        if (!TextUtils.isEmpty(cachedAppVersion)) {
            return cachedAppVersion;
        }

        String versionName = Foundation.getInstance().getAppTools().getVersionName();
        String[] parts = SafeCalls.split(versionName, "\\.");
        if (parts.length > 3) {
            Logger.e("PinRC.MUtils", "versionName not Valid. " + versionName);
        }

        StringBuilder str = new StringBuilder();
        int count = 0;

        for (String part : parts) {
            if (count <= 2) {
                str.append(SafeCalls.parseInt(part));
                if (count < 2) {
                    str.append("-");
                }

                ++count;
            }
        }

        return str.toString();
    }

    /**
     * Joins the first three parts into one digit string, so "6.5.13" becomes "060513". A part of
     * 100 or more adds three digits, and the result is cached after the first call.
     */
    public static String getBuildVersionString() {

        String result;
        if (!TextUtils.isEmpty(cachedBuildVersion)) {
            result = cachedBuildVersion;
        } else {
            String buildVersion = BuildInfo.getBuildVersion();
            String[] parts = SafeCalls.split(buildVersion, "\\.");
            if (parts.length > 3) {
                Logger.e("PinRC.MUtils", "versionName not Valid. " + buildVersion);
            }

            StringBuilder builder = new StringBuilder();
            int count = 0;

            for (String part : parts) {
                if (count <= 2) {
                    int number = SafeCalls.parseInt(part);
                    // each part is padded to two digits
                    if (number < 10) {
                        builder.append("0");
                    }

                    builder.append(number);
                    ++count;
                }
            }

            result = builder.toString();
            cachedBuildVersion = result;
        }

        return result;

    }

    /**
     * Returns true if version1 is lower than version2; returns includeEqual when either
     * version is empty or a part cannot be parsed.
     */
    public static boolean compareVersion(String version1, String version2, boolean includeEqual) {

        // An empty first version with a non-empty second counts as lower. Two empty versions, or
        // an empty second, fall through to includeEqual.
        if (TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2)) {
            return true;
        } else if (!TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2)) {
            if (TextUtils.equals(version1, version2)) {
                return false;
            } else {
                String[] versionParts1 = SafeCalls.split(version1, "\\.");
                String[] versionParts2 = SafeCalls.split(version2, "\\.");
                // The loop bound is the longer string length, not the part count. Positions past a
                // version's parts read as 0, so "1.0" and "1" compare equal and give false.
                int maxLength = Math.max(SafeCalls.length(version1), SafeCalls.length(version2));

                for (int i = 0; i < maxLength; ++i) {
                    // A part that fails to parse reads as -1 and ends the comparison with
                    // includeEqual, so "1.x" against "1.2" returns includeEqual.
                    int version1Number = i < versionParts1.length ? parseInt(versionParts1[i], -1) : 0;
                    if (version1Number == -1) {
                        return includeEqual;
                    }

                    int version2Number = i < versionParts2.length ? parseInt(versionParts2[i], -1) : 0;
                    if (version2Number == -1) {
                        return includeEqual;
                    }

                    // The first differing part decides: "1.2.10" against "1.10" stops at 2 against
                    // 10 and returns true, meaning version1 is lower.
                    if (version1Number != version2Number) {
                        return version2Number > version1Number;
                    }
                }

                return false;
            }
        } else {
            return includeEqual;
        }
    }

    /**
     * Maps each range string to the last version checked against it and the result. A hit needs
     * the same version, so alternating versions recompute every time.
     */
    private static Map<String, Pair<String, Boolean>> cache = new ConcurrentHashMap<>();

    /**
     * An empty range matches everything. Otherwise a cached result for the same version is reused,
     * or the comma-separated sections are tried in order and the first match wins; for example
     * "2.1" against "[1.0:2.0),[2.1:+∞)" fails the first section and matches the second.
     */
    public static boolean matchVersionRange(String version, String versionRange) {
        if (TextUtils.isEmpty(versionRange)) {
            return true;
        } else {
            boolean result;
            Pair<String, Boolean> pair = (Pair) SafeCalls.mapGet(cache, versionRange);
            if (pair != null && ObjectUtils.equals(version, pair.first)) {
                result = UnboxGuard.booleanValue((Boolean) pair.second);
            } else if (TextUtils.equals("(-∞:+∞)", versionRange)) {
                return true;
            } else {
                String[] ranges = SafeCalls.split(versionRange, ",");
                int rangeCount = ranges.length;

                for (int i = 0; i < rangeCount; ++i) {
                    String range = ranges[i];
                    if (!TextUtils.isEmpty(range)) {
                        boolean match = matchVersionSection(version, range);
                        if (match) {
                            result = true;
                            SafeCalls.mapPut(cache, versionRange, Pair.create(version, true));
                            return result;
                        }
                    }
                }

                result = false;
                SafeCalls.mapPut(cache, versionRange, Pair.create(version, false));
            }

            return result;
        }
    }

    /**
     * Checks a version against a section such as "[1.0:2.0)"; square brackets are inclusive.
     */
    public static boolean matchVersionSection(String version, String section) {
        // "[1.0:2.0)" splits into "[1.0" and "2.0)". The first character of the left part and the
        // last character of the right part are the brackets, and the rest are the bounds.
        String[] parts = SafeCalls.split(section, ":");
        if (parts.length == 2 && !TextUtils.isEmpty(parts[0]) && !TextUtils.isEmpty(parts[1])) {
            boolean lowerBracket = isInclusiveBracket(parts[0].charAt(0));
            String lowerBound = SafeCalls.substringFrom(parts[0], 1);
            int partLength = SafeCalls.length(parts[1]);
            // A right part of one character holds only a bracket and no bound, so the section is
            // rejected.
            if (partLength <= 1) {
                Logger.e("PinRC.MUtils", "Error verSection: " + section);
                return false;
            }

            boolean upperBracket = isInclusiveBracket(parts[1].charAt(partLength - 1));
            String upperBound = SafeCalls.substring(parts[1], 0, partLength - 1);
            return isAboveLowerBound(version, lowerBracket, lowerBound) && isBelowUpperBound(version, upperBracket, upperBound);
        }

        Logger.e("PinRC.MUtils", "Error verSection: " + section);
        return false;
    }

    public static boolean isDebugEnabled() {

        return EnvUtils.isDebugEnabled();
    }

    public static boolean isTestEnabled() {

        return EnvUtils.isTestEnabled();
    }

    /**
     * Walks the union of both key sets and keeps a key when its old value differs from the new one
     * as resolved by FullValue. For example, old {a:"1", b:"2"} against new {a→"1", c→"3"} gives
     * {b:null, c:"3"}, so removed keys carry a null new value. Neither map may be null.
     */
    public static Map<String, String> calculateChangedConfig(Map<String, String> oldConfigs, Map<String, FullValue> newConfigs) {
        Set keys = new HashSet<>(oldConfigs.keySet());
        keys.addAll(newConfigs.keySet());
        HashMap<String, String> changedMap = new HashMap<>();

        for (String key : (Set<String>) keys) {
            String oldValue = (String) SafeCalls.mapGet(oldConfigs, key);
            FullValue fullValue = (FullValue) SafeCalls.mapGet(newConfigs, key);
            String newValue;
            if (fullValue == null) {
                newValue = null;
            } else {
                newValue = fullValue.resolveValue();
            }

            if (!ObjectUtils.equals(oldValue, newValue)) {
                SafeCalls.mapPut(changedMap, key, newValue);
            }
        }

        Logger.i("PinRC.MUtils", "calculateChangedConfigV2 changedKeyMap size: %s", SafeCalls.mapSize(changedMap));
        return changedMap;
    }

    public static void printUpdatedKeys(final String tag, final Map<String, String> updatedMap, final String version) {

        if (updatedMap == null) {
            return;
        }

        // Building and logging the text runs off the calling thread, on the BS thread pool.
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#printUpdatedKey", new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                final List builders = new ArrayList();

                // split the output into chunks so that a single log line stays short
                for (Map.Entry entry : updatedMap.entrySet()) {
                    if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                        // A new chunk starts when adding this key and value would reach 14336
                        // characters. Entries are appended with no separator, and for the ABWorker
                        // tag only values are written.
                        if (builder.length() + SafeCalls.length((String) entry.getKey()) + SafeCalls.length((String) entry.getValue()) >= 14336) {
                            builders.add(builder);
                            builder = new StringBuilder();
                        }

                        if (SafeCalls.stringEquals("PinRC.ABWorker", tag)) {
                            builder.append((String) entry.getValue());
                        } else {
                            builder.append((String) entry.getKey());
                            builder.append(":");
                            builder.append((String) entry.getValue());
                        }
                    }
                }

                if (builder.length() > 0) {
                    builders.add(builder);
                }

                final int count = SafeCalls.listSize(builders);

                for (int i = 0; i < count; ++i) {
                    final int index = i;
                    // Chunk i is posted i*100 ms later, so three chunks log at 0, 100 and 200 ms
                    // in order. The first also logs the count and version, and the last logs the
                    // finish line.
                    HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("RemoteConfig#delayPrintUpdatedKey", new Runnable() {
                        @Override
                        public void run() {
                            if (index == 0) {
                                Logger.i(tag, "toPrintStr size is %s, version is %s", count, version);
                            }

                            Logger.i(tag, "update key-value: %s", String.valueOf((Object) SafeCalls.listGet(builders, index)));
                            if (index == count - 1) {
                                Logger.i(tag, "finish update, version is %s", version);
                            }

                        }
                    }, i * 100L);
                }

            }
        });

    }

    /**
     * Null input gives an empty immutable map, as does JSON that parses to no group or no configs.
     * Otherwise the group's own map is returned as is, not copied.
     */
    public static Map<String, FullValue> parseConfigMap(byte[] data) {

        if (data == null) {
            return Collections.emptyMap();
        } else {
            ConfigGroup group = GsonUtil2.fromJsonClass(new String(data), ConfigGroup.class);
            return group != null && group.configs != null ? group.configs : Collections.emptyMap();
        }
    }

    /**
     * Copies the parsed entries into a new concurrent map that callers may modify;
     * ConcurrentHashMap rejects null keys and values, so such an entry would throw here.
     */
    public static ConcurrentHashMap<String, FullValue> parseConcurrentConfigMap(byte[] data) {

        return new ConcurrentHashMap<>(parseConfigMap(data));
    }
}
