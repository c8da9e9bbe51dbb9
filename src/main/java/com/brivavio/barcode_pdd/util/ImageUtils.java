package com.brivavio.barcode_pdd.util;

import java.util.Arrays;

public class ImageUtils {

    // Buffer of width * height * 3 / 2 bytes, every byte set to 0x80
    public static byte[] getBuffer(int width, int height) {
        // 0x80 in every byte gives mid gray luma and neutral chroma for a 4:2:0 frame of this
        // size.
        byte gray = (byte) 0x80;
        byte[] bf = new byte[width * height * 3 / 2];
        Arrays.fill(bf, gray);
        return bf;
    }
}
