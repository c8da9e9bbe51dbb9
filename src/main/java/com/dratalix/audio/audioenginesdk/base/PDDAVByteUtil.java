/*
 * Converts long, int and short values to and from byte arrays. Most methods write the most
 * significant byte first, so 0x01020304 becomes {1,2,3,4}. getShort and getBytes take a flag that
 * picks the byte order, and AverageShortByteArray uses that pair to average two 16-bit samples.
 */
package com.dratalix.audio.audioenginesdk.base;

public class PDDAVByteUtil {

    /**
     * Returns false on every platform; it does not inspect the device's byte order.
     */
    public static boolean isBigEnding() {
        return false;
    }

    // 以下转换均按大端字节序处理
    public static void long2Byte(long src, byte[] dst, int offset) {
        // Each shift moves the next lower byte into place, so 0x0102030405060708L fills
        // dst[offset..offset+7] with 1 to 8; the array needs room for eight bytes past offset.
        dst[offset+0] = (byte)(src >> 56);
        dst[offset+1] = (byte)(src >> 48);
        dst[offset+2] = (byte)(src >> 40);
        dst[offset+3] = (byte)(src >> 32);
        dst[offset+4] = (byte)(src >> 24);
        dst[offset+5] = (byte)(src >> 16);
        dst[offset+6] = (byte)(src >> 8);
        dst[offset+7] = (byte)(src >> 0);
    }

    public static byte[] long2Byte(long src) {
        byte[] dst = new byte[8];
        dst[0] = (byte)(src >> 56);
        dst[1] = (byte)(src >> 48);
        dst[2] = (byte)(src >> 40);
        dst[3] = (byte)(src >> 32);
        dst[4] = (byte)(src >> 24);
        dst[5] = (byte)(src >> 16);
        dst[6] = (byte)(src >> 8);
        dst[7] = (byte)(src >> 0);

        return dst;
    }

    public static long byte2Long(byte[] src, int offset) {
        // Masking with 0xFFL stops sign extension, so byte -1 adds 255 and not a run of 1 bits.
        return (long)(
                ((src[offset+0] & 0xFFL)<<56) 		|
                        ((src[offset+1] & 0xFFL)<<48) 		|
                        ((src[offset+2] & 0xFFL)<<40) 		|
                        ((src[offset+3] & 0xFFL)<<32) 		|
                        ((src[offset+4] & 0xFFL)<<24) 		|
                        ((src[offset+5] & 0xFFL)<<16) 		|
                        ((src[offset+6] & 0xFFL)<<8)  		|
                        ((src[offset+7] & 0xFFL)<<0)
        );
    }

    public static void int2Byte(int src, byte[] dst, int offset) {
        dst[offset+0] = (byte)(src >> 24);
        dst[offset+1] = (byte)(src >> 16);
        dst[offset+2] = (byte)(src >> 8);
        dst[offset+3] = (byte)src;
    }

    public static byte[] int2Byte(int src) {
        byte[] dst = new byte[4];
        dst[0] = (byte)(src >> 24);
        dst[1] = (byte)(src >> 16);
        dst[2] = (byte)(src >> 8);
        dst[3] = (byte)src;

        return dst;
    }

    /**
     * Needs four bytes from offset; {0,0,1,0} gives 256.
     */
    public static int byte2Int(byte[] src, int offset) {
        return (int)(
                ((src[offset+0] & 0xFF)<<24)|
                        ((src[offset+1] & 0xFF)<<16)|
                        ((src[offset+2] & 0xFF)<<8)|
                        (src[offset+3] & 0xFF)
        );
    }

    public static int byte2Int(byte[] src) {
        return (int)(
                ((src[0] & 0xFF)<<24)|
                        ((src[1] & 0xFF)<<16)|
                        ((src[2] & 0xFF)<<8)|
                        (src[3] & 0xFF)
        );
    }

    public static void short2Byte(short src, byte[] dst, int offset) {
        dst[offset+0] = (byte)(src >> 8);
        dst[offset+1] = (byte)src;
    }

    public static byte[] short2Byte(short src) {
        byte[] dst = new byte[2];
        dst[0] = (byte)(src >> 8);
        dst[1] = (byte)src;

        return dst;
    }

    public static short byte2Short(byte[] b, int offset) {
        // & binds tighter than |, so only the low byte is masked; the high byte's sign bits are
        // cut off by the short cast. For {0xFF,0x01}: -256 | 1 = -255, which is 0xFF01.
        return (short) ((b[offset+0] << 8) | b[offset+1] & 0xff);
    }

    public static short byte2Short(byte[] b) {
        return (short) ((b[0] << 8) | b[1] & 0xff);
    }

    public static short byte2Short(byte b_a, byte b_b) {
        return (short) ((b_a << 8) | b_b & 0xff);
    }

    public static byte[] AverageShortByteArray(byte b_a, byte b_b, byte b_c, byte b_d, boolean samllendian) {
        short s_a = getShort(b_a, b_b, samllendian);
        short s_b = getShort(b_c, b_d, samllendian);
        // Each sample is halved before adding so the sum cannot leave the short range; division
        // truncates, so 3 and 3 give 1 + 1 = 2.
        short average_s = (short) (s_a/2 + s_b/2);
        return getBytes(average_s, samllendian);
    }

    public static byte[] getBytes(short num, boolean samllendian) {
        byte[] bytes = new byte[2];
        // When the flag is true, the high byte goes first: 0x1234 gives {0x12,0x34}. When false,
        // it gives {0x34,0x12}.
        if (samllendian) {
            bytes[1] = (byte) (num & 0xff);
            bytes[0] = (byte) ((num >> 8) & 0xff);
        } else {
            bytes[0] = (byte) (num & 0xff);
            bytes[1] = (byte) ((num >> 8) & 0xff);
        }
        return bytes;
    }

    public static short getShort(byte b_a, byte b_b, boolean samllendian) {
        short num = 0;
        if (samllendian) {
            // When the flag is true, b_a becomes the high byte: 0x12 and 0x34 give 0x1234. When
            // false, b_b is high, giving 0x3412, which matches getBytes.
            num = (short) ((b_a & 0xFF) | (num << 8));
            num = (short) ((b_b & 0xFF) | (num << 8));
        } else {
            num = (short) ((b_b & 0xFF) | num);
            num = (short) ((b_a & 0xFF) | (num << 8));
        }
        return num;
    }
}
