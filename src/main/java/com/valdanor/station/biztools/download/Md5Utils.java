/*
 * Computes a file's MD5 as upper-case hexadecimal by streaming the file through MessageDigest in 1
 * KB reads.
 */
package com.valdanor.station.biztools.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class Md5Utils {

    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Returns null when the file can't be opened or read; the stream is closed in every case.
     */
    public static final String computeMd5(File file) {
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            String hex = toHex(digest.digest());
            return hex;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each byte becomes two characters, high nibble first. For the byte 0xA7 (-89), sign extension
     * gives 0xFFFFFFA7, so >>> 4 and & 0xf yield 0xA and the low mask yields 0x7, giving "A7". A
     * 16-byte MD5 gives 32 characters.
     */
    private static final String toHex(byte[] rawData) {
        int j = rawData.length;
        char str[] = new char[j * 2];
        int k = 0;
        for (int i = 0; i < j; i++) {
            byte byte0 = rawData[i];
            str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
            str[k++] = HEX_DIGITS[byte0 & 0xf];
        }

        String hexStr = new String(str);
        return hexStr;
    }
}
