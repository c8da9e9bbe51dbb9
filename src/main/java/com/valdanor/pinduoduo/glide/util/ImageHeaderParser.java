/*
 * Classifies an image stream by its leading signature using the reader j. Results of reader.b()
 * are paired into 32-bit words and compared with JPEG, PNG, pdic, RIFF and GIF signatures, then
 * with an "ftyp" word followed by a HEIC-family brand. Anything unrecognised is reported with its
 * first three words in hex and returned as UNKNOWN. The stream is consumed as it is read, so
 * callers that reuse it must mark and reset around the call.
 */
package com.valdanor.pinduoduo.glide.util;

import com.bumptech.glide.h.j;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.monitor.ImageReportUtil;
import com.valdanor.pinduoduo.glide.monitor.ReportIdManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ImageHeaderParser {

    private final j reader;

    private static final Set<Integer> heicBrands = new HashSet<Integer>() {
        {
            add(0x68656963); // heic
            add(0x6D696631); // mif1
            add(0x6D736631); // msf1
            add(0x68657678); // hevx
            add(0x68657663); // hevc
            add(0x68656978); // heix
        }
    };

    public ImageHeaderParser(InputStream inputStream) {
        reader = new j(inputStream);
    }

    public ImageType2 parseType() throws IOException {
        int magicNumber = reader.b();
        if (magicNumber == 0xFFD8) {
            return ImageType2.JPEG;
        }

        // << binds tighter than &, so the first value fills the top 16 bits and the next fills the
        // low 16: 0x8950 and 0x4E47 give 0x89504E47.
        int byte0_1 = (magicNumber << 16 & 0xFFFF0000) | (reader.b() & 0xFFFF);
        //
        if (byte0_1 == 0x89504E47) { // \x89PNG
            // 跳到IHDR中的颜色类型字节
            reader.d(21);
            return reader.f() >= 3 ? ImageType2.PNG_A : ImageType2.PNG;
        } else if (byte0_1 == 0x70646963) {    // pdic
            return ImageType2.PDIC;
        } else if (byte0_1 == 0x52494646) {   // RIFF
            // Any RIFF header is classified WEBP_STATIC without reading further.
            return ImageType2.WEBP_STATIC;
        } else {
            // Shifting off the low byte leaves the top three bytes, which must spell "GIF".
            if ((byte0_1 >> 8) == 0x00474946) {                    // GIF
                return ImageType2.GIF;
            }
        }

        int byte2_3 = (reader.b() << 16 & 0xFFFF0000) | (reader.b() & 0xFFFF);
        int byte4_5 = (reader.b() << 16 & 0xFFFF0000) | (reader.b() & 0xFFFF);

        if (byte2_3 == 0x66747970 && heicBrands.contains(byte4_5)) {  // ftyp, 且brand属于heicBrands
            return ImageType2.HEIC;
        }

        String first12Bytes;
        try {
            // %08x pads each word to eight hex digits and prints negative ints in two's
            // complement, giving 24 characters.
            first12Bytes = String.format("%08x%08x%08x", byte0_1, byte2_3, byte4_5);
        } catch (Exception e) {
            first12Bytes = "";
            Logger.e("Image.TypeParserUtil", "String.format occur e:" + e + ", " + byte0_1 + ", " + byte2_3 + ", " + byte4_5);
        }
        Logger.i("Image.TypeParserUtil", "unknown image type, first12Bytes:" + first12Bytes);
        HashMap<String, String> tag = new HashMap<>(2);
        NullSafeOps.safeMapPut(tag, "imageHeader", first12Bytes);
        ImageReportUtil.reportPmmSimple(ReportIdManager.getReportIdB(), -4, tag);

        return ImageType2.UNKNOWN;
    }
}
