/*
 * Computes MD5 digests of strings, byte arrays, streams and files as hex text. String and byte
 * digests go through md5Bytes, which returns null on failure; the stream and file paths use
 * updateDigest and let I/O errors propagate. toHexString produces upper-case digits, so the
 * lower-case variants convert afterwards.
 */
package com.valdanor.pinduoduo.vita.patch.util;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String md5Of(String text) {
        // Null or empty input, and a failed digest, both give an empty string rather than null.
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        // String.getBytes uses the platform default charset, so the digest of non-ASCII text
        // depends on it.
        String value = md5Bytes(text.getBytes());
        if (TextUtils.isEmpty(value)) return "";
        return value;
    }

    public static String md5OfLowerCase(String text) {
        return md5Of(text).toLowerCase();
    }

    public static String md5Bytes(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            return toHexString(md.digest());
        } catch (Exception e) {
            Logger.e("Vita.Md5", "get md5 exception:", e);
            return null;
        }
    }

    public static MessageDigest updateDigest(MessageDigest digest, InputStream stream) throws IOException {
        // Reads in 1024-byte chunks until read returns -1; the stream is left open for the caller
        // to close.
        byte[] buffer = new byte[1024];
        int read = stream.read(buffer, 0, buffer.length);
        while (read > -1) {
            digest.update(buffer, 0, read);
            read = stream.read(buffer, 0, buffer.length);
        }

        return digest;
    }

    public static String md5Stream(InputStream instream) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = updateDigest(MessageDigest.getInstance("MD5"), instream);
        return toHexString(digest.digest());
    }

    public static String md5File(File file) throws IOException, NoSuchAlgorithmException {
        if (!NullSafeOps.safeFileExists(file)) {
            // A missing file fails at once with FileNotFoundException instead of hashing nothing.
            throw new FileNotFoundException("file is " + file.getAbsolutePath() + ", file not exist!!!");
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            String checksum = md5Stream(inputStream);
            if (TextUtils.isEmpty(checksum)) {
                return null;
            }

            return checksum.toLowerCase();
        } finally {
            // Closed in finally so the file handle is released even when reading throws.
            PatchUtils.closeQuietly(inputStream);
        }
    }

    private static String toHexString(byte[] bytes) {
        char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        char[] str = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            // The byte is sign-extended to int, so masking after the shift keeps only the high
            // nibble; e.g. 0xAB gives 'A' then 'B', two characters per byte.
            str[index++] = NullSafeOps.safeCharArrayGet(hexDigits, b >>> 4 & 0xf);
            str[index++] = NullSafeOps.safeCharArrayGet(hexDigits, b & 0xf);
        }
        return new String(str);
    }
}
