/*
 * Computes a file's MD5 digest as an uppercase hex string, reading the file in 1024-byte chunks
 * and formatting the digest bytes with toHexString.
 */
package com.valdanor.pinduoduo.upgrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileMd5Util {

    private static final char HEX_DIGITS[] =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Returns null on any failure, such as a missing file; the stream is closed in finally whether
     * or not reading succeeded.
     */
    public static final String getFileMd5(File file) {
        FileInputStream fin = null;
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            int length;
            byte abyte[] = new byte[1024];
            fin = new FileInputStream(file);
            while ((length = fin.read(abyte)) > 0) {
                messagedigest.update(abyte, 0, length);
            }

            return toHexString(messagedigest.digest());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fin != null)
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    private static final String toHexString(byte[] bytes) {
        int length = bytes.length;
        char result[] = new char[2 * length];
        int k = 0;
        for (int i = 0; i < length; i++) {
            byte byte0 = bytes[i];
            // byte0 is sign-extended to int, so the mask is needed to keep only the high nibble;
            // for byte 0xA5 this picks 'A' and the next line picks '5', giving 32 characters for a
            // 16-byte MD5 digest.
            result[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
            result[k++] = HEX_DIGITS[byte0 & 0xf];
        }

        return new String(result);
    }
}
