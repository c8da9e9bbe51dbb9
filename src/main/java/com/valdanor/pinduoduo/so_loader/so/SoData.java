/*
 * Holds one native library's bytes with its so name and md5. The byte array is read and cleared
 * under the object's lock, and clearing swaps in an empty array rather than null.
 */
package com.valdanor.pinduoduo.so_loader.so;

/**
 * SO数据
 */
public class SoData {

    private byte[] data;
    private final String soName;
    private final String md5;

    public SoData(byte[] data, String soName, String md5) {
        this.data = data;
        this.soName = soName;
        this.md5 = md5;
    }


    public synchronized byte[] getData() {
        return data;
    }

    public synchronized void clearData() {
        this.data = new byte[0];
    }

    public String getSoName() {
        return soName;
    }

    public String getMd5() {
        return md5;
    }
}
