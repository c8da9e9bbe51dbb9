/*
 * Encryption helpers. encryptFile encrypts a file with a hex key through the standard Cipher API.
 * The string methods delegate to a CipherProvider taken from FaceInitShell, and hmacSha256 signs
 * data. Results from the provider and HMAC paths are turned into strings by StringDecoder.encode.
 * Failures in encryptFile and hmacSha256 are logged and come back as false or an empty string
 * instead of being thrown.
 */
package com.valdanor.pinduoduo.faceantispoofing.detect;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.faceantispoofing.detect.crypto.CipherProvider;
import com.valdanor.pinduoduo.faceantispoofing.detect.crypto.StringDecoder;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import xmg.mobilebase.util.bytes.StreamUtils;

public class CipherUtil {

    /**
     * Fetched once when the class loads; FaceInitShell substitutes a proxy returning zero, false
     * or null if the provider cannot be built.
     */
    private static final CipherProvider cipherImpl = FaceInitShell.getInstance();

    /**
     * 文件加密
     * @param key aes秘钥
     * @param sourceFilePath 原文件地址
     * @param targetFilePath 目标文件地址
     * @return 加密成功还是失败
     */
    public static boolean encryptFile(String key, String sourceFilePath, String targetFilePath) {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // Creates the target file and any missing parent folders before the stream opens it.
            FileUtil.ensureFile(targetFilePath);
            // 创建输出流
            outputStream = new FileOutputStream(new File(targetFilePath));
            // hexToBytes turns every two hex digits into one byte, so 32 digits make a 16-byte
            // key; a length the cipher rejects throws InvalidKeyException and the method returns
            // false.
            byte[] sk = hexToBytes(key);
            SecretKeySpec sks = new SecretKeySpec(sk, new String(StringDecoder.decode("QUVT")));
            Cipher cipher = Cipher.getInstance(new String(StringDecoder.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=")));
            cipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(new byte[16]));
            outputStream = new BufferedOutputStream(outputStream);
            // Writes pass through the cipher, then the buffer, then the file; closing this outer
            // stream writes the final padded block.
            outputStream = new CipherOutputStream(outputStream, cipher);
            // 创建输入流
            inputStream = new FileInputStream(new File(sourceFilePath));
            inputStream = new BufferedInputStream(inputStream);
            int len;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            inputStream.close();
            outputStream.close();
            return true;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IOException e) {
            Logger.e("FaceAntiSpoofing.CipherUtil", "e: " + NullSafeOps.safeExceptionMessage(e));
            return false;
        } finally {
            // Closing quietly again covers the exception paths, where the streams may still be
            // open.
            StreamUtils.closeQuietly(outputStream);
            StreamUtils.closeQuietly(inputStream);
        }
    }

    /**
     * 十六进制字符串转换为字节数组
     * @param hex 十六进制字符串
     * @return 对应字节数组
     */
    public static byte[] hexToBytes(String hex) {
        int hexLength = NullSafeOps.safeStringLength(hex);
        byte[] result;
        // An odd length gets a leading 0, so abc becomes 0abc and yields the two bytes 0x0a and
        // 0xbc.
        if (hexLength % 2 == 1) {
            //奇数
            hexLength++;
            result = new byte[(hexLength / 2)];
            hex = "0" + hex;
        } else {
            //偶数
            result = new byte[(hexLength / 2)];
        }
        int j = 0;
        for (int i = 0; i < hexLength; i += 2) {
            result[j] = hexToByte(SafeOperations.safeSubstringRange(hex, i, i + 2));
            j++;
        }
        return result;
    }

    /**
     * 十六进制字符串转换为byte
     * @param hex 十六进制字符串
     * @return 对应byte
     */
    public static byte hexToByte(String hex) {
        // Parses as an int and then narrows, so ff gives 255 and then the byte -1; text that is
        // not hex throws NumberFormatException.
        return (byte) Integer.parseInt(hex, 16);
    }

    /**
     * 加密单个字符串
     * @param data 原始字符串
     * @param password 加密秘钥
     * @return 加密结果的编码字符串
     */
    public static String encryptToHex(String data, String password) {
        // Encrypts with the shared provider and converts the resulting bytes to a string with
        // StringDecoder.encode.
        return StringDecoder.encode(cipherImpl.encrypt(data, password));
    }

    /**
     * 解密字符串
     * @param encrypte 加密后的字符串
     * @param password 加密秘钥
     * @return 解密结果的编码字符串
     */
    public static String decryptToHex(String encrypte, String password) {
        return StringDecoder.encode(cipherImpl.decrypt(encrypte, password));
    }

    public static String decryptToString(String encrypte, String password) {
        // Unlike the two methods above, this turns the decrypted bytes into text with the platform
        // default charset.
        return new String(cipherImpl.decryptText(encrypte, password));
    }

    public static String hmacSha256(String data, String key) {
        String hmac256 = "";
        try {
            Mac sha256_Mac = Mac.getInstance("HmacSHA256");
            // Key and data are converted to bytes with the default charset; any failure, including
            // a null argument, leaves the result as the empty string.
            sha256_Mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            hmac256 = StringDecoder.encode(sha256_Mac.doFinal(data.getBytes()));
        } catch (Exception e) {
            Logger.e("FaceAntiSpoofing.CipherUtil", "encrypt HmacSHA256 error: " + e);
        }
        return hmac256;
    }
}
