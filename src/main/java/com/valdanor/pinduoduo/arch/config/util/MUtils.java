/*
 * Holds the static helpers for the remote-config code. They diff two config maps and log the
 * changed keys in delayed chunks, parse config bytes into maps, and do file and asset I/O,
 * including an atomic temp-file-and-rename write. They also wrap AES and RSA encryption,
 * decryption and signature checks, and they compare dotted version strings, including the interval
 * syntax used for version limits. The remaining helpers cover regex matching, hash buckets,
 * process checks and random names. The version helpers call each other in a chain:
 * meetVersionLimit → isBetweenVersion → satisfyStart/satisfyEnd → largerVersion. The formatted app
 * versions and the version-limit results are cached in static fields.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.ConfigBean;
import com.valdanor.pinduoduo.arch.config.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.basekit.util.HashUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.sensitive_api.storage.StorageApi;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolUtils;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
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
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

public class MUtils {

    /**
     * AES mode for the normal local-config path; the backup path below uses the PKCS5 name with
     * the same key and IV.
     */
    private static String AES_MODE = "AES/CBC/PKCS7Padding";
    private static String AES_MODE_FOR_BACKUP = "AES/CBC/PKCS5Padding";
    private static String RSA_MODE = "RSA/ECB/PKCS1Padding";
    /**
     * Character threshold at which printLargeLog starts a new log chunk, so that each Logger.info
     * call stays below it.
     */
    private static final int SINGLE_LOG_MAX_LENGTH = 14336;
    public static final String LONG_LINK_PROCESS = ":titan";
    public static final String INFINITE_POSITIVE = "+∞";
    public static final String INFINITE_NEGATIVE = "-∞";
    private static final String FULL_INFINITE_AREA = "(-∞:+∞)";
    private static final String SECRET_KEY_SPEC = "X2EaaS0xx00teFeqi5X4Nw==";
    /**
     * Built once from the constant above and shared by the local-config encrypt and decrypt
     * methods, which also all use COMMON_SPEC as IV.
     */
    private static final Key KEY_ENCRYPT_LOCAL_CONFIG =
            new SecretKeySpec(Base64.decode(SECRET_KEY_SPEC, Base64.DEFAULT), "AES");
    private static final IvParameterSpec COMMON_SPEC =
            new IvParameterSpec(new byte[]{
                    0x21, 0x33, 0x44, 0x11, 0x42, 0x55,
                    0x77, 0x62, 0x01, 0x59, 0x31, 0x63, 0x16, 0x52, 0x49, 0x75
            });
    private static final String TAG = "Apollo.MUtils";

    /**
     * formatVersion1 is returned by getFormatAppVersion when non-empty; formatVersion2 caches the
     * getFormat2AppVersion result after its first computation.
     */
    private static String formatVersion1 = null;
    private static String formatVersion2 = null;
    /**
     * Maps each version-limit expression to the app version it was last checked against and the
     * result, so meetVersionLimit can answer repeat calls without re-parsing.
     */
    private static Map<String, Pair<String, Boolean>> appVerCompareCache = new ConcurrentHashMap<>();

    /**
     * Iterates the union of both key sets, so both added and removed keys are visited. A key whose
     * current value differs is reported with its latest value, and a removed key is reported with
     * "". Example: old {a:1, b:2, d:5} and latest {a:1, b:3, c:4} give {b:3, c:4, d:""}.
     */
    public static Map<String, String> calculateChangedConfig(Map<String, FullValue> old, Map<String, FullValue> latest) {
        Set<String> keySet = new HashSet<>(old.keySet());
        keySet.addAll(latest.keySet());
        Map<String, String> modified = new HashMap<>();
        for (String key : keySet) {
            FullValue fv = SafeCalls.get(old, key);
            String curValue = fv == null ? null : fv.getCurVal();

            fv = SafeCalls.get(latest, key);
            String latestValue = fv == null ? null : fv.getCurVal();

            if (!Objects.equals(curValue, latestValue)) {
                SafeCalls.put(modified, key, latestValue == null ? "" : latestValue);
            }
        }

        return modified;
    }

    /**
     * Returns at once on a null map. Otherwise the string assembly runs on an IO thread, and each
     * finished chunk is posted to the BS handler with a delay of index × 100 ms. For example,
     * three chunks print at 0, 100 and 200 ms.
     */
    public static void printLargeLog(final String tag,
                                     final Map<String, String> changedKey, final String version) {
        if (null == changedKey) {
            return;
        }

        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#printUpdatedKey", new Runnable() {
            @Override
            public void run() {
                // 组装日志字符串, 按照单条日志长度 SINGLE_LOG_MAX_LENGTH 进行分割打印
                StringBuilder sb = new StringBuilder();
                List<StringBuilder> toPrintStr = new ArrayList<>();
                for (Map.Entry<String, String> ent : changedKey.entrySet()) {
                    if (ent != null
                            && ent.getKey() != null
                            && ent.getValue() != null) {
                        // Flushes the current chunk before appending an entry that would bring it
                        // to the limit. Entries are appended back to back, with no separator
                        // between them.
                        if (sb.length() + SafeCalls.length(ent.getKey()) + SafeCalls.length(ent.getValue()) >= SINGLE_LOG_MAX_LENGTH) {
                            toPrintStr.add(sb);
                            sb = new StringBuilder();
                        }

                        //如果是ABWorker的配置，日志里只输出value
                        if (SafeCalls.equals("Apollo.ABWorker", tag)) {
                            sb.append(ent.getValue());
                        } else {
                            sb.append(ent.getKey()).append(":").append(ent.getValue());
                        }
                    }
                }
                if (sb.length() > 0) {
                    toPrintStr.add(sb);
                }
                // The first chunk also logs the chunk count and version, and the last one logs the
                // finish line. With a single chunk, both lines come from the same runnable.
                final int size = SafeCalls.size(toPrintStr);
                for (int i = 0; i < size; i++) {
                    // Copied into a final local because the anonymous Runnable can only capture
                    // effectively final values.
                    final int finalI = i;
                    ThreadPoolUtils.getHandler(ThreadBiz.BS).postDelayed("RemoteConfig#delayPrintUpdatedKey", new Runnable() {
                        @Override
                        public void run() {
                            if (finalI == 0) {
                                Logger.info(tag, "toPrintStr size is %s, version is %s", size, version);
                            }
                            Logger.info(tag, "update key-value: %s", SafeCalls.get(toPrintStr, finalI));
                            if (finalI == size - 1) {
                                Logger.info(tag, "finish update, version is %s", version);
                            }
                        }
                    }, i*100);
                }
            }
        });
    }

    /**
     * Decodes the bytes with the platform default charset and parses them as a ConfigBean JSON.
     * The bean's own configs map is returned as is. Null input, unparsable JSON or missing configs
     * give an immutable empty map.
     */
    public static Map<String, FullValue> toMap(byte[] configData) {
        if (null == configData) {
            return Collections.emptyMap();
        }

        ConfigBean bean = GsonUtil.fromJson(new String(configData), ConfigBean.class);
        if (bean == null || bean.configs == null) {
            return Collections.emptyMap();
        }
        return bean.configs;
    }

    /**
     * Copies into a ConcurrentHashMap so the caller gets a mutable, thread-safe map even when
     * toMap returned the immutable empty map.
     */
    public static ConcurrentHashMap<String, FullValue> toConcurrentMap(byte[] configData) {
        return new ConcurrentHashMap<>(toMap(configData));
    }

    /**
     * Close errors are logged, not rethrown, so cleanup in finally blocks cannot mask the original
     * exception.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ex) {
                Logger.error(TAG, SafeCalls.getMessage(ex));
            }
        }
    }

    /**
     * Copies the stream in 4 KB reads until EOF. It does not close inputStream, which stays the
     * caller's job. An IOException is rethrown unchecked through sneakyThrow.
     */
    public static byte[] read(InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = null;
            try {
                outputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int size;
                while ((size = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, size);
                }
                return outputStream.toByteArray();
            } finally {
                closeQuietly(outputStream);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Opens the asset through the application's AssetManager and always closes the stream, even
     * when read throws.
     */
    public static byte[] readFromAsset(String configFileName) throws IOException {
        AssetManager assetManager = Foundation.getInstance().getApplication().getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(configFileName);
            return read(is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * FileInputStream throws FileNotFoundException for a missing file before read runs. The
     * buffered stream is closed in every case.
     */
    public static byte[] readFromFile(File file) throws FileNotFoundException {
        BufferedInputStream bi = null;

        try {
            bi = new BufferedInputStream(new FileInputStream(file));
            return read(bi);
        } finally {
            closeQuietly(bi);
        }
    }

    //删除文件名包含key的临时文件
    public static boolean delTempFile(String folderPath,String key) {
        // Deletes every regular file directly in folderPath whose name contains key. res is
        // overwritten for each such file, so the return value reflects only the last deletion
        // attempted. It is false when the folder is missing, unlistable or has no match.
        boolean res = false;
        File folderFile = new File(folderPath);
        if (SafeCalls.exists(folderFile) && folderFile.isDirectory()) {
            String[] tempList = folderFile.list();//Java 中的list方法作用是列出下面所有的文件
            if (tempList == null) {
                return false;
            }
            Logger.info(TAG, "tempList size is: " + tempList.length);
            for (String temp : tempList)//for循环表里的文件的名字
            {
                Logger.info(TAG, "file in tempList is: " + temp);
                if (temp.contains(key)) {
                    File eachFile = new File(folderPath, temp);
                    if (SafeCalls.exists(eachFile) && eachFile.isFile()){
                        res = StorageApi.delete(eachFile,"BS");//删除成功，则返回true，否则返回false
                    }
                }
            }
        }
        return res;
    }

    /**
     * Writes data to a fresh temp file named with the current millisecond time, syncs it to disk,
     * then renames it over the target. Readers therefore see either the old file or the complete
     * new one. Any failure, including a failed temp-file creation or rename, is rethrown
     * unchecked.
     */
    public static void safelyWriteToFile(byte[] data, String directory, String fileName) throws FileNotFoundException, SyncFailedException {
        try {
            File destDir = new File(directory);

            // Creates missing parent directories. A failed mkdirs is only logged; the later
            // createNewFile then fails and throws.
            if (!SafeCalls.exists(destDir)) {
                boolean result = destDir.mkdirs();
                Logger.info(TAG, directory + " not exist, create dir result: " + result);
            }
            File destFile = new File(directory, fileName);
            File tempFile = new File(directory, fileName + ".temp-" + System.currentTimeMillis());

            InputStream bufIs = null;
            OutputStream os = null;
            try {
                boolean createResult = tempFile.createNewFile();
                if (!createResult) {
                    throw new IOException("safelyWriteToFile: create temp file fails");
                }

                bufIs   = new BufferedInputStream(new ByteArrayInputStream(data));
                os      = new FileOutputStream(tempFile);

                byte[] buf = new byte[4096];
                int size;
                while ((size = bufIs.read(buf)) != -1) {
                    os.write(buf, 0, size);
                }

                // Flushing and then syncing the file descriptor forces the bytes onto storage
                // before the rename makes them visible under the real name.
                os.flush();
                ((FileOutputStream) os).getFD().sync();
                Logger.info(TAG, "LocalConfigFile changes from %s to %s", destFile.length(), tempFile.length());

                boolean result = tempFile.renameTo(destFile);
                if (!result) {
                    throw new IOException("tempFile rename fail");
                }
            } finally {
                // After a successful rename the temp path no longer exists, so this only removes a
                // temp file left by a failed write.
                deleteTempFile(tempFile);
                closeQuietly(bufIs);
                closeQuietly(os);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Null and non-file paths are ignored. The log line records whether the delete succeeded.
     */
    private static void deleteTempFile(File file) {
        if (file == null) {
            return;
        }
        if (SafeCalls.exists(file) && file.isFile()) {
            Logger.info(TAG, "write file fail, delete temp file: " + StorageApi.delete(file, "BS"));
        }
    }

    /**
     * Decrypts with an RSA public key decoded from Base64 X.509 bytes. Null input and an invalid
     * Base64 key return null. If restorePublicKey returns null, cipher init throws, and that is
     * caught and turned into null like every other cipher error.
     */
    public static byte[] rsaDecrypt(byte[] encryptedKey, String publicKey) {
        if (null == encryptedKey) {
            return null;
        }

        byte[] key = decode64(publicKey);
        if (null == key) {
            return null;
        }

        PublicKey publicKeyObject = restorePublicKey(key);

        try {
            Cipher cipher = Cipher.getInstance(RSA_MODE);
            cipher.init(Cipher.DECRYPT_MODE, publicKeyObject);
            return cipher.doFinal(encryptedKey);
        } catch (Exception e) {
            Logger.error(TAG, "RSADecrypt fail. " + SafeCalls.getMessage(e));
            return null;
        }
    }

    /**
     * Returns null on any failure after logging and reporting EncryptDataNUll, so callers must
     * treat null as "not encrypted".
     */
    static byte[] aesEncrypt(byte[] data, Key key, IvParameterSpec param) {
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, key, param);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.error(TAG, "AESEncrypt fail. " + SafeCalls.getMessage(e));
            MReporter.report(ErrorCode.EncryptDataNUll.code, SafeCalls.getMessage(e));
            return null;
        }
    }

    public static byte[] aesDecrypt(byte[] data, Key key, IvParameterSpec param) {
        return aesDecrypt(data, key, param, AES_MODE);
    }

    /**
     * Shared by both padding names. Any failure, such as a wrong key or bad padding, is logged,
     * reported as DecryptFailure and returns null.
     */
    private static byte[] aesDecrypt(byte[] data, Key key, IvParameterSpec param, String aesMode) {
        try {
            Cipher cipher = Cipher.getInstance(aesMode);
            cipher.init(Cipher.DECRYPT_MODE, key, param);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.error(TAG, "AESDecrypt fail. " + SafeCalls.getMessage(e));
            MReporter.report(ErrorCode.DecryptFailure.code, SafeCalls.getMessage(e));
            return null;
        }
    }

    /**
     * Treats keyData as a raw AES key and uses the shared IV. Null data short-circuits to null
     * without touching the cipher.
     */
    static byte[] aesDecrypt(byte[] data, byte[] keyData) {
        return null == data ? null : aesDecrypt(data, new SecretKeySpec(keyData, "AES"), COMMON_SPEC);
    }

    /**
     * Invalid Base64 becomes null in decode64, which then takes the null-data path above.
     */
    static byte[] aesDecryptFrom64(String data64, byte[] keyData) {
        return aesDecrypt(decode64(data64), keyData);
    }

    /**
     * okio returns null for input that is not valid Base64, so callers check for null instead of
     * catching an exception.
     */
    public static byte[] decode64(String data64) {
        ByteString bytes = ByteString.decodeBase64(data64);
        return bytes == null ? null : bytes.toByteArray();
    }

    /**
     * Verifies an RSA signature over SHA-256 of data. A missing or undecodable key or signature, a
     * null restored key, or any exception all yield false instead of throwing.
     */
    static boolean verifySign(byte[] data, String sign64, String publicKey) {
        try {
            Signature instance = Signature.getInstance("SHA256WithRSA");

            byte[] publicKeyBytes = decode64(publicKey);
            byte[] signatureBytes = decode64(sign64);
            if (null == publicKeyBytes
                    || null == signatureBytes) {
                return false;
            }

            instance.initVerify(restorePublicKey(publicKeyBytes));
            instance.update(data);
            return instance.verify(signatureBytes);
        } catch (Exception e) {
            Logger.error(TAG, "verifySign fail: " + SafeCalls.getMessage(e));
            return false;
        }
    }

    /**
     * Parses X.509-encoded bytes into an RSA public key and returns null on an invalid spec. A
     * null return propagates to cipher or signature init, whose callers catch the resulting
     * failure.
     */
    private static PublicKey restorePublicKey(final byte[] valueBuff) {
        //Generate a X509 key specification based on the encoded key value.
        X509EncodedKeySpec x509ks = new X509EncodedKeySpec(valueBuff);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(x509ks);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            Logger.error(TAG, "restorePublicKey fails. msg: " + e.getMessage());
            return null;
        }
    }

    /**
     * Rebuilds the OkHttp response with the same metadata and content type but with the given
     * bytes as body. response.body() must be non-null.
     */
    static Response copy(Response response, byte[] data) {
        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), data))
                .build();
    }

    /**
     * Same as copy, but the body is replaced with an empty string of the original content type.
     */
    static Response toEmpty(Response response) {
        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), ""))
                .build();
    }

    /**
     * Uses the same key and IV as decryptLocalConfig but the PKCS5Padding transformation name.
     */
    public static byte[] decryptBackupConfig(byte[] encryptData) {
        return aesDecrypt(encryptData, KEY_ENCRYPT_LOCAL_CONFIG, COMMON_SPEC, AES_MODE_FOR_BACKUP);
    }

    public static byte[] decryptLocalConfig(byte[] encryptData) {
        return aesDecrypt(encryptData, KEY_ENCRYPT_LOCAL_CONFIG, COMMON_SPEC);
    }

    public static byte[] decryptLocal(byte[] encryptData, Key key) {
        return aesDecrypt(encryptData, key, COMMON_SPEC);
    }

    public static byte[] encryptLocalConfig(byte[] data) {
        return aesEncrypt(data, KEY_ENCRYPT_LOCAL_CONFIG, COMMON_SPEC);
    }

    public static byte[] encryptLocal(byte[] data, Key key) {
        return aesEncrypt(data, key, COMMON_SPEC);
    }

    public static String getFormatAppVersion() {
        if (!TextUtils.isEmpty(formatVersion1)) {
            return formatVersion1;
        }

        Foundation foundation = Foundation.getInstance();
        String nowVer = foundation.getAppTools().getVersionName();
        String[] versionList = SafeCalls.split(nowVer, "\\.");
        if (versionList.length > 3) {
            Logger.error(TAG, "versionName not Valid. " + nowVer);
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String version : versionList) {
            // Only indexes 0 to 2 are used. The dash goes after the first two, so a two-segment
            // name like "6.5" gives "6-5-".
            if (count <= 2) {
                int num = SafeCalls.parseIntSafely(version);
                sb.append(num);
                if (count < 2) {
                    sb.append("-");
                }
                count++;
            }
        }

        return sb.toString();
    }

    /**
     * 去掉了4段版本号的最后一位，前三段左补0
     */
    public static String getFormat2AppVersion() {
        // Example: "6.5.12" gives "06" + "05" + "12" = "060512". Values of 10 or more are appended
        // unpadded. The result is stored in formatVersion2 and returned directly afterwards.
        if (!TextUtils.isEmpty(formatVersion2)) {
            return formatVersion2;
        }

        Foundation foundation = Foundation.getInstance();
        String nowVer = foundation.getAppTools().getVersionName();
        String[] versionList = SafeCalls.split(nowVer, "\\.");
        if (versionList.length > 3) {
            Logger.error(TAG, "versionName not Valid. " + nowVer);
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String version : versionList) {
            if (count <= 2) {
                int num = SafeCalls.parseIntSafely(version);
                if (num < 10) {
                    sb.append("0");
                }
                sb.append(num);
                count++;
            }
        }

        formatVersion2 = sb.toString();
        return formatVersion2;
    }

    //check version2 > version1
    public static boolean largerVersion(String version1, String version2, boolean defaultVal) {
        // An empty version1 with a non-empty version2 counts as larger. Both empty, or only
        // version2 empty, returns defaultVal. Equal strings return false.
        if (TextUtils.isEmpty(version1)) {
            if (!TextUtils.isEmpty(version2)) {
                return true;
            }
        }

        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            return defaultVal;
        }

        if (TextUtils.equals(version1, version2)) {
            return false;
        }
        String[] ver1List = SafeCalls.split(version1, "\\.");
        String[] ver2List = SafeCalls.split(version2, "\\.");

        // Bounded by string length rather than segment count. Indexes beyond both arrays compare 0
        // with 0 and continue, so "1.2" and "1.2.0" end as equal (false).
        int maxLength = Math.max(SafeCalls.length(version1), SafeCalls.length(version2));
        int ver1;
        int ver2;
        for (int index = 0; index < maxLength; ++index) {
            ver1 = 0;
            if (index < ver1List.length) {
                // A segment that parses as -1, which is also the fallback value, makes the whole
                // comparison return defaultVal. Example: "5.9" vs "5.10" compares 5=5, then 9<10,
                // so it returns true.
                ver1 = NumberUtils2.parseInt(ver1List[index], -1);
                if (ver1 == -1) {
                    return defaultVal;
                }
            }

            ver2 = 0;
            if (index < ver2List.length) {
                ver2 = NumberUtils2.parseInt(ver2List[index], -1);
                if (ver2 == -1) {
                    return defaultVal;
                }
            }

            if (ver1 != ver2) {
                return ver2 > ver1;
            }
        }

        return false;
    }

    /**
     * Equal strings, including both null, match. Otherwise segments are compared numerically with
     * missing ones as 0, so "1.2" equals "1.2.0" and "01.2" equals "1.2".
     */
    public static boolean equalsVersion(String VERSION1, String VERSION2) {
        if (Objects.equals(VERSION1, VERSION2)) {
            return true;
        }
        if (VERSION1 == null || VERSION2 == null) {
            return false;
        }

        String[] ver1List = SafeCalls.split(VERSION1, "\\.");
        String[] ver2List = SafeCalls.split(VERSION2, "\\.");

        int maxLength = Math.max(SafeCalls.length(VERSION1), SafeCalls.length(VERSION2));
        for (int index = 0; index < maxLength; ++index) {
            int ver1 = 0;
            if (index < ver1List.length) {
                ver1 = SafeCalls.parseIntSafely(ver1List[index]);
            }

            int ver2 = 0;
            if (index < ver2List.length) {
                ver2 = SafeCalls.parseIntSafely(ver2List[index]);
            }

            if (ver1 != ver2) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty limit allows every version. Each limit keeps one cached (version, result) pair,
     * which is reused only when nowVersion equals the cached version; a different version
     * recomputes and overwrites the entry.
     */
    public static boolean meetVersionLimit(String nowVersion, String verLimit) {
        if (TextUtils.isEmpty(verLimit)) {
            return true;
        }

        Pair<String, Boolean> versionLimitCacheEntry = SafeCalls.get(appVerCompareCache, verLimit);
        if (versionLimitCacheEntry != null
                && Objects.equals(nowVersion, versionLimitCacheEntry.first)) {
            return UnboxGuard.booleanValue(versionLimitCacheEntry.second);
        }

        //优化AB表达式，当版本未限制时进行快速返回
        if (TextUtils.equals(FULL_INFINITE_AREA, verLimit)) {
            return true;
        }

        // Sections are comma-separated intervals, and any matching one is enough. For example,
        // "[5.10.0:6.0.0),[7.0.0:+∞)" accepts 5.12.0 and 7.1.0 but rejects 6.0.0. Empty sections
        // are skipped.
        String[] verSections = SafeCalls.split(verLimit, ",");
        boolean meetLimit = false;
        for (String verSection : verSections) {
            if (TextUtils.isEmpty(verSection)) {
                continue;
            }

            //只要满足其中一个区间，则满足全部条件
            if (isBetweenVersion(nowVersion, verSection)) {
                meetLimit = true;
                break;
            }
        }
        SafeCalls.put(appVerCompareCache, verLimit, Pair.create(nowVersion, meetLimit));
        return meetLimit;
    }

    /**
     * Parses one interval. The first char of the left part is its bracket and the rest its bound;
     * the last char of the right part is its bracket. Example: "[5.10.0:6.0.0)" gives a closed
     * lower bound "5.10.0" and an open upper bound "6.0.0".
     */
    public static boolean isBetweenVersion(String nowAppVer, String verSection) {
        String[] sections = SafeCalls.split(verSection, ":");
        if (sections.length != 2 || TextUtils.isEmpty(sections[0]) || TextUtils.isEmpty(sections[1])) {
            Logger.error(TAG, "Error verSection: " + verSection);
            return false;
        }

        // get lower bound
        boolean closeLower = isCloseArea(sections[0].charAt(0));
        String lower = SafeCalls.substring(sections[0],1);

        // get upper bound
        int upperIndex = SafeCalls.length(sections[1]) - 1;
        // A right part of a single character has no bound text, so the section is rejected.
        if (upperIndex <= 0) {
            Logger.error(TAG, "Error verSection: " + verSection);
            return false;
        }

        boolean closeUpper = isCloseArea(sections[1].charAt(upperIndex));
        String upper = SafeCalls.substring(sections[1], 0, upperIndex);
        return satisfyStart(nowAppVer, closeLower, lower)
                && satisfyEnd(nowAppVer, closeUpper, upper);
    }

    /**
     * "-∞" always passes. Closed means appVer ≥ lower and open means appVer > lower. Both branches
     * fail when largerVersion hits an unparsable segment, because its defaults are chosen to make
     * that outcome false.
     */
    private static boolean satisfyStart(String appVer, boolean closeLower, String lower) {
        if (TextUtils.equals(lower, INFINITE_NEGATIVE)) {
            return true;
        }
        if (closeLower) {
            return !MUtils.largerVersion(appVer, lower, true);
        } else {
            return MUtils.largerVersion(lower, appVer, false);
        }
    }

    /**
     * "+∞" always passes. Closed means appVer ≤ higher and open means appVer < higher. As with the
     * lower bound, an unparsable segment makes the check fail.
     */
    private static boolean satisfyEnd(String appVer, boolean closeHigher, String higher) {
        if (TextUtils.equals(higher, INFINITE_POSITIVE)) {
            return true;
        }
        if (closeHigher) {
            return !MUtils.largerVersion(higher, appVer, true);
        } else {
            return MUtils.largerVersion(appVer, higher, false);
        }
    }

    /**
     * 闭区间
     *
     * @param ch 区间边界字符
     */
    private static boolean isCloseArea(char ch) {
        // Any other boundary character, such as '(' or ')', is treated as open.
        return ch == '[' || ch == ']';
    }

    public static boolean isMainProcess() {
        return ProcessUtils.isMainProcess();
    }

    public static boolean isTitanProcess() {
        return ProcessUtils.isTitanProcess();
    }


    private static final Random random = new Random();

    /**
     * True only on the thread whose Looper is the main one; a thread without a Looper gets null
     * from myLooper and so is false.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Both null match, and a null regex alone never matches. A null string is tested as "".
     * String.matches requires the whole string to match, and an invalid regex throws
     * PatternSyntaxException.
     */
    public static boolean isRegexMatch(String comparedString, String regex) {
        if (regex == null && comparedString == null) {
            return true;
        } else if (regex == null) {
            return false;
        }
        if (comparedString == null) {
            comparedString = "";
        }
        Logger.debug(TAG, "isRegexMatch comparedString: " + comparedString + "  regex: " + regex);
        return comparedString.matches(regex);
    }

    /**
     * Same null rules as the other overload, but the compiled Pattern is reused from patternMap.
     * The map must be non-null and is filled in by getPattern.
     */
    public static boolean isRegexMatch(String comparedString, String regex, Map<String, Pattern> patternMap) {
        if (regex == null && comparedString == null) {
            return true;
        } else if (regex == null) {
            return false;
        }
        if (comparedString == null) {
            comparedString = "";
        }
        Pattern pattern = getPattern(regex, patternMap);
        if (pattern == null) {
            return false;
        }
        return pattern.matcher(comparedString).matches();
    }

    /**
     * Compiles on first use and stores the result in the caller's map, so later calls with the
     * same regex skip compilation. An invalid regex throws from Pattern.compile before anything is
     * stored.
     */
    public static Pattern getPattern(String regex, Map<String, Pattern> patternMap) {
        if (regex == null) {
            return null;
        }
        if (patternMap.containsKey(regex)) {
            Logger.debug(TAG, "getPattern patternMap contain regex");
            return SafeCalls.get(patternMap, regex);
        } else {
            Pattern pattern = Pattern.compile(regex);
            SafeCalls.put(patternMap, regex, pattern);
            return pattern;
        }
    }

    /**
     * A null matchValue matches anything. A null value is compared as "", so it matches only an
     * empty matchValue.
     */
    public static boolean isMatch(String value, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        if (value == null) {
            value = "";
        }
        return SafeCalls.equals(value, matchValue);
    }

    /**
     * Linear scan; a null or empty array is always false.
     */
    public static boolean isContainTargetNumber(int[] allNumberList, int targetNumber) {
        if (allNumberList == null || allNumberList.length == 0) {
            return false;
        }
        for (int i  = 0, limit = allNumberList.length; i < limit; i++) {
            if (targetNumber == SafeCalls.get(allNumberList, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the exact process name against the running app processes reported by
     * ActivityManager. Any exception is logged and treated as not running.
     */
    public static boolean isProcessRunning(String processName) {

        if (TextUtils.isEmpty(processName)) {
            Logger.warn(TAG, "isProcessRunning processName is empty");
            return false;
        }

        try {
            ActivityManager am = (ActivityManager) Foundation.getInstance().getApplication().getSystemService(Context.ACTIVITY_SERVICE);

            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
                if (processInfos != null) {
                    for (ActivityManager.RunningAppProcessInfo ai : processInfos) {
                        if (ai != null
                                && processName.equals(ai.processName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "isProcessRunning exception", e);
        }

        return false;
    }

    /**
     * Hashes uid plus device id into bucket 0 to 99, adding 100 when the hash is negative, and
     * passes when bucket < gray × 100. For example, gray 0.3 admits buckets 0 to 29.
     */
    private static boolean isInGray(float gray, String uid) {
        String md5 = Util.md5(uid + Foundation.getInstance().getAppTools().getDeviceId()).toUpperCase();
        int id = SafeCalls.hashCode(md5) % 100;
        if (id < 0) {
            id += 100;
        }

        Logger.info("Apollo.Mutil", "isInGray bucket: " + id + " gray: " + gray);
        return id < gray * 100;
    }

    /**
     *
     * get Bucket
     *
     * @param bucketCount bucket size
     * @param uidPrefix possibly null
     */
    public static int getBucket(String id, String uidPrefix, int bucketCount) {
        // When the remote switch "ab_config_get_bucket_5910" is off, every id lands in bucket 0.
        // Otherwise a bucketCount ≤ 0 returns -1 and an empty id returns 0.
        if (!RemoteConfig.getInstance().getBooleanOrDefault("ab_config_get_bucket_5910", true)) {
            return 0;
        }

        if (bucketCount <= 0) {
            Logger.info(TAG, "invalid bucketCount: " + bucketCount);
            return -1;
        }
        if (TextUtils.isEmpty(id)) {
            Logger.info(TAG,  "id is empty");
            return 0;
        }

        // get md5
        String md5 = Util.md5(TextUtils.isEmpty(uidPrefix) ? id : uidPrefix + id).toUpperCase();
        // md5 hashcode
        int hashcode = SafeCalls.hashCode(md5);
        // Java % keeps the dividend's sign, so negatives are shifted up. For example, hashcode -7
        // with 10 buckets gives -7 + 10 = 3, keeping the result in [0, bucketCount).
        int bucket = hashcode % bucketCount;
        if (bucket < 0) {
            bucket += bucketCount;
        }
        Logger.info(TAG, "bucketCount is: " + bucketCount + ", bucket is: " + bucket);

        return bucket;
    }

    /**
     * Sums the character lengths of the non-empty strings; a null or empty list gives 0.
     */
    public static long calculateStringSize(List<String> list) {
        long statSize = 0;
        if (list != null && !list.isEmpty()) {
            Iterator<String> it = SafeCalls.iterator(list);
            while (it.hasNext()) {
                String str = it.next();
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                statSize += SafeCalls.length(str);
            }
        }
        return statSize;
    }

    /**
     * Always true while the migration switch is off or in the main process. Elsewhere it is true
     * only in the titan process and only while no process named after the package is running.
     */
    public static boolean shouldUpdate() {
        if (!RemoteConfig.getInstance().getBooleanOrDefault("ab_migrate_old_module_data", false)) {
            return true;
        }
        if (isMainProcess()) {
            return true;
        }
        Context context = Foundation.getInstance().getApplication();
        return !isProcessRunning(context.getPackageName()) && isTitanProcess();
    }

    /**
     * Builds a per-version key, so each new versionName yields a new flag name.
     */
    public static String getAppUpgradeFlag() {
        Foundation foundation = Foundation.getInstance();
        String appVersion = foundation.getAppTools().getVersionName();

        return "KEY_AB_UPGRADED_FOR_APP_VER_" + appVersion;
    }

    /**
     * Each character is, with equal odds, an uppercase letter (codes 65 to 90), a lowercase letter
     * (97 to 122) or a digit 0 to 9. A length of 0 or less gives "".
     */
    public static String getRandomString(int length) {
        StringBuilder val = new StringBuilder();
        Random random = MUtils.random;
        int i = 0;
        while (i < length){
            //生成字母还是数字
            int type = random.nextInt(3);
            switch (type){
                case 0:
                    //字符串
                    long choice = Math.round(Math.random() * 25 + 65);
                    // int ascii值
                    val.append((char) choice);
                    break;
                case 1:
                    //字符串
                    val.append((char) Math.round(Math.random() * 25 + 97));
                    break;
                case 2:
                    val.append(random.nextInt(10));
                    break;
                default:
                    break;
            }
            i++;
        }
        return val.toString();
    }

    public static String getName() {
        // The name is 25 random characters followed by the first seven characters of their digest.
        String str = getRandomString(25);
        String digest = HashUtils.digest(str.getBytes());
        return str + SafeCalls.substring(digest, 0 , 7);
    }

    public static void initSwitch() {
        GrayUtils.setDelayGray();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable, checked or not, is thrown
        // as is. The RuntimeException return type lets callers write "throw sneakyThrow(t)" so the
        // compiler sees the method end.
        throw (T) thrown;
    }
}
