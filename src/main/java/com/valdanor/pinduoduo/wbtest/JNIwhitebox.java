/*
 * Declares native AES-CBC encryption and decryption with PKCS5 padding, and loads the "whitebox"
 * native library when the class is initialized.
 */
package com.valdanor.pinduoduo.wbtest;

import com.valdanor.station.util.SoLoaderUtil;

public class JNIwhitebox {

    public native static int whitebox_aes_cbc_pkcs5padding_encrypt(byte[] src, int in_len,byte[] key, int key_len,byte[] out);

    public native static int whitebox_aes_cbc_pkcs5padding_decrypt(byte[] src, int in_len,byte[] key, int key_len,byte[] out);


    static {
        SoLoaderUtil.loadSo("whitebox");
    }
}
