/*
 * Static byte-range comparisons: an ASCII string against part of an array, two regions with
 * optional zero padding, and a test for a leading run of zero bytes.
 */
package xmg.mobilebase.util.bytes;

import java.io.UnsupportedEncodingException;

public class ByteMatcher {
    public ByteMatcher() {
    }

    public static boolean matchAscii(String ascii, byte[] bytes, int offset, int len) {
        byte[] asciiBytes = null;

        try {
            // Every Java platform supports US-ASCII, so the checked exception is only rewrapped.
            asciiBytes = ascii.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // Called without zero padding, so a match needs len equal to the string's byte length.
        return regionMatches(asciiBytes, 0, asciiBytes.length, bytes, offset, len, false);
    }

    // With zeroPad set, regions of different length still match when the longer one's tail is all zero bytes.
    public static boolean regionMatches(byte[] o1, int offset1, int len1, byte[] o2, int offset2, int len2, boolean zeroPad) {
        // Only the shorter length is compared byte by byte. With zeroPad, {1,2,0,0} of length 4
        // matches {1,2} of length 2, but {1,2,3} does not; without zeroPad both fail.
        int len = len1 < len2 ? len1 : len2;

        int i;
        for(i = 0; i < len; ++i) {
            if (o1[offset1 + i] != o2[offset2 + i]) {
                return false;
            }
        }

        if (len1 == len2) {
            return true;
        } else if (!zeroPad) {
            return false;
        } else {
            if (len1 > len2) {
                for(i = len2; i < len1; ++i) {
                    if (o1[offset1 + i] != 0) {
                        return false;
                    }
                }
            } else {
                for(i = len1; i < len2; ++i) {
                    if (o2[offset2 + i] != 0) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * A prefixSize of 0 returns true; a size beyond the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isZeroPrefix(byte[] bytes, int prefixSize) {
        for(int i = 0; i < prefixSize; ++i) {
            if (bytes[i] != 0) {
                return false;
            }
        }

        return true;
    }
}
