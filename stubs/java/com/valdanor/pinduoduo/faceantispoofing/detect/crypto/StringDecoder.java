// Stand-in for the face SDK's crypto module (see CipherProvider). decode is the SDK's decoder of
// its hidden string literals: the project's rules forbid writing one, so, like
// basekit.commonutil.StringCallback, it decodes nothing and returns the bytes of the text it is
// given. encode writes bytes as lower-case hex (CipherUtil's *ToHex results); null gives "".
package com.valdanor.pinduoduo.faceantispoofing.detect.crypto;

public class StringDecoder {

    public static byte[] decode(String value) {
        return value.getBytes();
    }

    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
