/*
 * Makes a sampled MD5 fingerprint for files larger than the configured split threshold, and
 * renders digests as lowercase hex. Rather than hashing the whole file, the fingerprint hashes the
 * first 1 MiB of each full 5 MiB block and reads past the other 4 MiB. bytesToHex then turns the
 * digest into a string.
 */
package com.valdanor.pinduoduo.common.upload.media;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * 计算断点续传的md5值
 */
public class VerifyMd5Utils {

    private static final String TAG = "Galerie.Upload.VerifyMD5Utils";
    /**
     * 获取断点续传文件的MD5值
     */
    public static String computeBreakPointMd5(File file) {

        // Returns null for a non-file, for a file at or below the threshold, or on any failure
        // while reading; file must be non-null, since it is used before the try.
        if (file.isFile() && file.length() > GalerieUploadConfig.getInstance().getSplitThreshold()) {
            MessageDigest digest;
            FileInputStream in = null;
            byte[] buffer = new byte[1048576];
            byte[] skip = new byte[4194304];
            int len;
            // 每5MB只取前1MB参与计算
            long skipNum = file.length() / 5242880L;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                for (int i = 0; i < skipNum; i++) {
                    len = in.read(buffer, 0, buffer.length);
                    digest.update(buffer, 0, len);
                    // 跳过不计算Md5,减少过程中读取的I/0情况
                    in.read(skip, 0, skip.length);
                }
                try {
                    in.close();
                } catch (IOException e) {
                }
                String result = bytesToHex(digest.digest());
                Logger.i(TAG, "get BreakPoint file md5:%s", result);
                return result;
            } catch (Exception e) {
                Logger.i(TAG, "get BreakPoint file md5 fail:%s", e.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * 字节数组转十六进制可读性字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte is masked to 0..255 and written as two lowercase hex digits, with a leading 0
        // pad, so 0x0A gives "0a"; null or empty input returns null.
        try {
            StringBuilder strBuf = new StringBuilder("");
            if (bytes != null && bytes.length > 0) {
                for (byte aByte : bytes) {
                    int val = aByte & 0xFF;
                    String hexStr = Integer.toHexString(val);
                    if (hexStr.length() < 2) {
                        strBuf.append(0);
                    }
                    strBuf.append(hexStr);
                }
                return strBuf.toString();
            }
            return null;
        } catch (Exception e) {
            Logger.i(TAG, "get hex string fail, error:%s", e.toString());
            return null;
        }
    }
}
