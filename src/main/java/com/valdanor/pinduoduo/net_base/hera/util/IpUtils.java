/*
 * Turns textual IP addresses into raw bytes, returning null when the text is not valid. parseIpv4
 * yields 4 bytes. parseIpv6 yields 16 bytes, or 4 bytes when the address is an IPv4-mapped one.
 * parseIpv6 hands an embedded dotted tail to parseIpv4. isIpv4, isIpv6 and isIp answer by parsing
 * and checking for a non-null result.
 */
package com.valdanor.pinduoduo.net_base.hera.util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

/**
 * Parses textual IPv4 / IPv6 addresses into their raw bytes.
 */
public class IpUtils {


    public static byte[] parseIpv4(String ipString) {
        byte[] bytes = new byte[4];
        int length = NullSafeOps.safeStringLength(ipString);
        if (length == 0 || length > 15) {
            return null;
        }
        long value = 0L;
        int point = 0;
        // True when a digit must come next, at the start and after each dot. This rejects a
        // leading dot, "1..2" and a trailing dot.
        boolean checkNext = true;
        for (int i = 0; i < length; i++) {
            char c = ipString.charAt(i);
            if (c == '.') {
                // A part before a dot must fit one byte, and point == 3 rejects a fifth part.
                if (checkNext || value < 0L || value > 255L || point == 3) {
                    return null;
                }
                bytes[point] = (byte) (value & 0xFF);
                value = 0L;
                point++;
                checkNext = true;
            } else {
                int digit = Character.digit(c, 10);
                // Any character that is not a digit or a dot, including signs and spaces, rejects
                // the string.
                if (digit < 0) {
                    return null;
                }
                // With at most 15 characters, value stays below 10^15, so the long cannot
                // overflow.
                value = value * 10L + digit;
                checkNext = false;
            }
        }
        // The last part must fit the bytes left over: below 2^32 when it is the only part, and
        // below 256 after three dots. Multiplication binds tighter than the shift, so the shift is
        // (4 - point) * 8 bits.
        if (checkNext || value < 0L || value >= 1L << (4 - point) * 8) {
            return null;
        }
        // the last number fills every byte not taken by the parts before it
        switch (point) {
            case 0:
                bytes[0] = (byte) (value >> 24 & 0xFF);
                // fall through
            case 1:
                bytes[1] = (byte) (value >> 16 & 0xFF);
                // fall through
            case 2:
                bytes[2] = (byte) (value >> 8 & 0xFF);
                // fall through
            default:
                break;
        }
        // The lowest byte always comes from the last part, whatever the part count.
        bytes[3] = (byte) (value & 0xFF);
        return bytes;
    }

    /**
     * Parses colon-separated hex groups with an optional single "::", an optional dotted IPv4 tail
     * and an optional "%" zone. The text before the zone must form exactly 16 bytes.
     */
    public static byte[] parseIpv6(String ipString) {
        // "::" is the shortest acceptable text.
        if (NullSafeOps.safeStringLength(ipString) < 2) {
            return null;
        }
        char[] ipStringChar = NullSafeOps.safeStringToCharArray(ipString);
        byte[] rawBytes = new byte[16];
        int length = ipStringChar.length;

        int zone = ipString.indexOf("%");

        // A '%' with nothing after it is rejected. Otherwise the zone text is ignored and parsing
        // stops at the '%'.
        if (zone == length - 1) {
            return null;
        }
        if (zone != -1) {
            length = zone;
        }

        int p;
        // A leading ':' is valid only as part of "::". Starting at index 1 lets the loop read the
        // second ':' with no digits seen, which records the compression at byte 0.
        if (NullSafeOps.safeCharArrayGet(ipStringChar, 0) == ':') {
            if (NullSafeOps.safeCharArrayGet(ipStringChar, 1) != ':') {
                return null;
            }
            p = 1;
        } else {
            p = 0;
        }
        int groupStart = p;
        int groupValue = 0;
        boolean hasDigits = false;
        // Byte offset where the "::" zero run belongs, or -1 when there is none.
        int compressIndex = -1;
        int byteCount = 0;
        int next;
        for (; p < length; p = next) {
            next = p + 1;
            char c = NullSafeOps.safeCharArrayGet(ipStringChar, p);
            int hexDigit = Character.digit(c, 16);
            if (hexDigit != -1) {
                groupValue = groupValue << 4 | hexDigit;
                // A value above 0xFFFF means the group has more than four significant hex digits.
                if (groupValue > 65535) {
                    return null;
                }
                hasDigits = true;
                continue;
            }
            if (c != ':') {
                // A dot starts an IPv4 tail that runs from the start of the current group to the
                // end. It is allowed only while four more bytes still fit.
                if (c == '.' && byteCount + 4 <= 16) {
                    // embedded IPv4 tail
                    String tail = SafeOperations.safeSubstringRange(ipString, groupStart, length);
                    int dotCount = 0;
                    int index = 0;
                    while ((index = tail.indexOf('.', index)) != -1) {
                        dotCount++;
                        index++;
                    }
                    // Requiring exactly three dots keeps short forms such as "1.2", which
                    // parseIpv4 would accept, out of IPv6 tails.
                    if (dotCount != 3) {
                        return null;
                    }

                    byte[] tailBytes = parseIpv4(tail);
                    if (tailBytes == null) {
                        return null;
                    }
                    for (int c1 = 0; c1 < 4; c1++) {
                        rawBytes[byteCount++] = tailBytes[c1];
                    }
                    // Clearing hasDigits stops the hex digits already read for this group from
                    // being written again after the loop.
                    hasDigits = false;
                    break;
                }
                return null;
            }
            // A colon with no digits since the last separator marks "::". A second "::", or ":::",
            // fails here.
            if (!hasDigits) {
                // "::" marks the compressed zero run
                if (compressIndex != -1) {
                    return null;
                }
                groupStart = next;
                compressIndex = byteCount;
            } else {
                // A single trailing colon, as in "1:", is rejected.
                if (next == length) {
                    return null;
                }
                if (byteCount + 2 > 16) {
                    return null;
                }
                rawBytes[byteCount++] = (byte) (groupValue >> 8 & 0xFF);
                rawBytes[byteCount++] = (byte) (groupValue & 0xFF);
                groupStart = next;
                groupValue = 0;
                hasDigits = false;
            }
        }

        // Writes the final group, which has no colon after it.
        if (hasDigits) {
            if (byteCount + 2 > 16) {
                return null;
            }
            rawBytes[byteCount++] = (byte) (groupValue >> 8 & 0xFF);
            rawBytes[byteCount++] = (byte) (groupValue & 0xFF);
        }

        // The n bytes written after "::" are moved to the end, leaving zeros between. E.g. "1::2"
        // writes 00 01 at 0..1 and 00 02 at 2..3, and the move puts 00 02 at 14..15. A full 16
        // bytes means "::" stood for no group, so that case is rejected.
        if (compressIndex != -1) {
            int n = byteCount - compressIndex;
            if (byteCount == 16) {
                return null;
            }

            // Moving from the last byte backwards keeps source bytes from being overwritten before
            // they are read.
            for (int fromEnd = 1; fromEnd <= n; fromEnd++) {
                int temp = compressIndex + n - fromEnd;
                rawBytes[16 - fromEnd] = rawBytes[temp];
                rawBytes[temp] = 0;
            }
            byteCount = 16;
        }
        // Without "::", exactly eight groups, or six groups plus an IPv4 tail, are required.
        if (byteCount != 16) {
            return null;
        }

        byte[] bytes = extractMappedIpv4(rawBytes);
        return bytes != null ? bytes : rawBytes;

    }

    public static boolean isIpv4(String ipString) {
        if (ipString == null) {
            return false;
        }
        boolean ipv4 = parseIpv4(ipString) != null;
        return ipv4;
    }


    public static boolean isIpv6(String ipString) {
        if (ipString == null) {
            return false;
        }
        boolean ipv6 = parseIpv6(ipString) != null;
        return ipv6;
    }

    /**
     * Tries IPv4 first, then IPv6; either success is enough.
     */
    public static boolean isIp(String ipString) {
        return isIpv4(ipString) || isIpv6(ipString);
    }

    private static byte[] extractMappedIpv4(byte[] bytes) {
        if (isIpv4Mapped(bytes)) {
            byte[] ipv4 = new byte[4];
            System.arraycopy(bytes, 12, ipv4, 0, 4);
            return ipv4;
        }
        return null;
    }

    /**
     * Mapped means bytes 0 to 9 are zero and bytes 10 and 11 are 0xFF, which reads as -1 for a
     * signed Java byte.
     */
    private static boolean isIpv4Mapped(byte[] bytes) {
        for (int i = 0; i < 10; i++) {
            if (bytes.length < 16 || bytes[i] != 0) {
                return false;
            }
        }
        return bytes[10] == -1 && bytes[11] == -1;
    }
}
