package com.valdanor.pinduoduo.basekit.commonutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 upper-case hex digits. A null input, or a stream that can't be read, gives "".
 * The stream is read to its end but not closed (its opener closes it).
 */
public class MD5Utils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String digest(String text) {
        return text == null ? "" : digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String digest(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        MessageDigest md = md5();
        md.update(bytes);
        return hex(md.digest());
    }

    public static String digest(InputStream in) {
        if (in == null) {
            return "";
        }
        MessageDigest md = md5();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return "";
        }
        return hex(md.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is missing from this runtime", e);
        }
    }

    private static String hex(byte[] digest) {
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            out[2 * i] = HEX[(digest[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[digest[i] & 0xf];
        }
        return new String(out);
    }
}
