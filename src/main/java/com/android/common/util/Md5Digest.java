/*
 * Computes MD5 digests incrementally. Each update call feeds bytes through appendBytes into
 * baseState, which buffers a partial 64-byte block and runs transform on every full block.
 * digestBytes copies baseState into workState and pads only that copy, so a digest can be taken
 * mid-stream and more data added afterwards. The padded result stays cached in workState until the
 * next update or reset clears its finalized flag. All instance state, including the scratch words
 * array, is shared across calls, so calls on one instance must not overlap across threads.
 */
package com.android.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Md5Digest {
    /**
     * Running state for everything passed to update; it is never padded, so it stays valid for
     * further updates after a digest.
     */
    private Md5State baseState;
    /**
     * Padded copy made by digestBytes; its finalized flag says whether its state words are the
     * current digest of baseState.
     */
    private Md5State workState;
    /**
     * Reused by bytesToWords for every block as 16 ints; transform reads it before the next block
     * overwrites it.
     */
    private int[] words;
    /**
     * Padding source; digestBytes takes only its first padLen bytes, between 1 and 64.
     */
    private static final byte[] PADDING = new byte[]{
            -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public Md5Digest() {
        baseState = new Md5Digest.Md5State();
        workState = new Md5Digest.Md5State();
        words = new int[16];
        // Needed because a fresh Md5State starts finalized, which would make digestBytes return
        // workState's initial words without hashing anything.
        reset();
    }

    /**
     * Reads to end of stream in 1024-byte chunks, hashing only the len bytes each read returned;
     * the stream is left open for the caller.
     */
    public static String digestStream(InputStream input) throws IOException {
        Md5Digest md5 = new Md5Digest();
        byte[] buf = new byte[1024];

        int len;
        while ((len = input.read(buf)) != -1) {
            md5.update(buf, len);
        }

        return md5.digestHex();
    }

    /**
     * The file stream is closed in finally, so it is released even when reading throws.
     */
    public static String digestFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return digestStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Adds len bytes to state, running transform on each completed 64-byte block and leaving the
     * remainder in state.buffer. Any append clears workState.finalized so a cached digest is
     * recomputed, and digestBytes sets it again after its own appends. Example: with 10 bytes
     * pending and len 100, 54 bytes complete the buffered block, no whole block remains, and the
     * last 46 bytes are buffered from index 0.
     */
    private void appendBytes(Md5Digest.Md5State state, byte[] inBuf, int offset, int len) {
        this.workState.finalized = false;
        // A len that runs past the array end is cut down to the bytes available from offset.
        if (offset + len > inBuf.length) {
            len = inBuf.length - offset;
        }

        // Bytes already buffered equal the total byte count mod 64, taken from the bit counter
        // rather than stored separately.
        int bufUsed = (int) (state.bitCount >>> 3) & 63;
        state.bitCount += (long) (len << 3);
        int copyLen = 64 - bufUsed;
        int bufPos = 0;
        int inPos = 0;
        if (len >= copyLen) {
            System.arraycopy(inBuf, offset, state.buffer, bufUsed, copyLen);
            transform(state, bytesToWords(state.buffer, 64, 0));
            inPos = copyLen;

            // Whole blocks are transformed straight from inBuf without being copied into the
            // buffer.
            while (inPos + 63 < len) {
                transform(state, bytesToWords(inBuf, 64, inPos + offset));
                inPos += 64;
            }
            // The buffer was just consumed, so leftover bytes start at its beginning.
            bufUsed = 0;
        }

        if (inPos < len) {
            // bufPos marks where leftover input starts, so bufUsed + inPos - bufPos is the next
            // free buffer slot.
            for (bufPos = inPos; inPos < len; ++inPos) {
                state.buffer[bufUsed + inPos - bufPos] = inBuf[inPos + offset];
            }
        }

    }

    /**
     * Each byte becomes exactly two lowercase hex digits; values below 16 get a leading zero, so
     * 10 gives 0a.
     */
    private static String toHex(byte[] data) {
        StringBuffer buf = new StringBuffer(data.length * 2);

        for (byte aData : data) {
            int b = aData & 255;
            if (b < 16) {
                buf.append("0");
            }

            buf.append(Integer.toHexString(b));
        }

        return buf.toString();
    }

    /**
     * Each round helper adds a boolean mix of b, c and d plus the message word and constant to a,
     * rotates left by s, then adds b, all in wrapping int arithmetic.
     */
    private static int roundF(int a, int b, int c, int d, int xi, int s, int ac) {
        a += ((c & b) | (d & ~b)) + xi + ac;
        // a >>> (32 - s) | a << s is a 32-bit left rotation, since shifts bind tighter than the
        // bitwise or.
        return (a >>> 32 - s | a << s) + b;
    }

    private static int roundG(int a, int b, int c, int d, int xi, int s, int ac) {
        a += ((c & ~d) | (b & d)) + xi + ac;
        return (a >>> 32 - s | a << s) + b;
    }

    private static int roundH(int a, int b, int c, int d, int xi, int s, int ac) {
        a += (c ^ b ^ d) + xi + ac;
        return (a >>> 32 - s | a << s) + b;
    }

    private static int roundI(int a, int b, int c, int d, int xi, int s, int ac) {
        a += (c ^ (~d | b)) + xi + ac;
        return (a >>> 32 - s | a << s) + b;
    }

    /**
     * Encodes the bit length as 8 bytes, least significant first, for appending after the padding.
     */
    private static byte[] lengthToBytes(long numBits) {
        return new byte[]{(byte) ((int) (numBits & 255L)), (byte) ((int) (numBits >>> 8 & 255L)), (byte) ((int) (numBits >>> 16 & 255L)), (byte) ((int) (numBits >>> 24 & 255L)), (byte) ((int) (numBits >>> 32 & 255L)), (byte) ((int) (numBits >>> 40 & 255L)), (byte) ((int) (numBits >>> 48 & 255L)), (byte) ((int) (numBits >>> 56 & 255L))};
    }

    /**
     * Writes each int as 4 bytes, least significant first; numBytes must be a multiple of 4 no
     * larger than 4 * input.length.
     */
    private static byte[] intsToBytes(int[] input, int numBytes) {
        byte[] output = new byte[numBytes];
        int a = 0;

        for (int b = 0; b < numBytes; b += 4) {
            output[b] = (byte) (input[a] & 255);
            output[b + 1] = (byte) (input[a] >>> 8 & 255);
            output[b + 2] = (byte) (input[a] >>> 16 & 255);
            output[b + 3] = (byte) (input[a] >>> 24 & 255);
            ++a;
        }

        return output;
    }

    /**
     * Reads numBytes from data at offset as little-endian ints into the shared words array and
     * returns that same array, not a copy.
     */
    private int[] bytesToWords(byte[] data, int numBytes, int offset) {
        int a = 0;

        for (int b = 0; b < numBytes; b += 4) {
            this.words[a] = data[b + offset] & 255 | (data[b + 1 + offset] & 255) << 8 | (data[b + 2 + offset] & 255) << 16 | (data[b + 3 + offset] & 255) << 24;
            ++a;
        }

        return this.words;
    }

    /**
     * Runs four passes of 16 steps over one block; each pass has its own round helper, shift
     * amounts and order of message words, and the final words are added into md5Struct.state with
     * wrap-around.
     */
    private static void transform(Md5Digest.Md5State md5Struct, int[] x) {
        byte s11 = 7;
        byte s12 = 12;
        byte s13 = 17;
        byte s14 = 22;
        byte s21 = 5;
        byte s22 = 9;
        byte s23 = 14;
        byte s24 = 20;
        byte s31 = 4;
        byte s32 = 11;
        byte s33 = 16;
        byte s34 = 23;
        byte s41 = 6;
        byte s42 = 10;
        byte s43 = 15;
        byte s44 = 21;
        // Works on local copies so the state words change only once the whole block is mixed.
        int a = md5Struct.state[0];
        int b = md5Struct.state[1];
        int c = md5Struct.state[2];
        int d = md5Struct.state[3];
        a = roundF(a, b, c, d, x[0], s11, -680876936);
        d = roundF(d, a, b, c, x[1], s12, -389564586);
        c = roundF(c, d, a, b, x[2], s13, 606105819);
        b = roundF(b, c, d, a, x[3], s14, -1044525330);
        a = roundF(a, b, c, d, x[4], s11, -176418897);
        d = roundF(d, a, b, c, x[5], s12, 1200080426);
        c = roundF(c, d, a, b, x[6], s13, -1473231341);
        b = roundF(b, c, d, a, x[7], s14, -45705983);
        a = roundF(a, b, c, d, x[8], s11, 1770035416);
        d = roundF(d, a, b, c, x[9], s12, -1958414417);
        c = roundF(c, d, a, b, x[10], s13, -42063);
        b = roundF(b, c, d, a, x[11], s14, -1990404162);
        a = roundF(a, b, c, d, x[12], s11, 1804603682);
        d = roundF(d, a, b, c, x[13], s12, -40341101);
        c = roundF(c, d, a, b, x[14], s13, -1502002290);
        b = roundF(b, c, d, a, x[15], s14, 1236535329);
        a = roundG(a, b, c, d, x[1], s21, -165796510);
        d = roundG(d, a, b, c, x[6], s22, -1069501632);
        c = roundG(c, d, a, b, x[11], s23, 643717713);
        b = roundG(b, c, d, a, x[0], s24, -373897302);
        a = roundG(a, b, c, d, x[5], s21, -701558691);
        d = roundG(d, a, b, c, x[10], s22, 38016083);
        c = roundG(c, d, a, b, x[15], s23, -660478335);
        b = roundG(b, c, d, a, x[4], s24, -405537848);
        a = roundG(a, b, c, d, x[9], s21, 568446438);
        d = roundG(d, a, b, c, x[14], s22, -1019803690);
        c = roundG(c, d, a, b, x[3], s23, -187363961);
        b = roundG(b, c, d, a, x[8], s24, 1163531501);
        a = roundG(a, b, c, d, x[13], s21, -1444681467);
        d = roundG(d, a, b, c, x[2], s22, -51403784);
        c = roundG(c, d, a, b, x[7], s23, 1735328473);
        b = roundG(b, c, d, a, x[12], s24, -1926607734);
        a = roundH(a, b, c, d, x[5], s31, -378558);
        d = roundH(d, a, b, c, x[8], s32, -2022574463);
        c = roundH(c, d, a, b, x[11], s33, 1839030562);
        b = roundH(b, c, d, a, x[14], s34, -35309556);
        a = roundH(a, b, c, d, x[1], s31, -1530992060);
        d = roundH(d, a, b, c, x[4], s32, 1272893353);
        c = roundH(c, d, a, b, x[7], s33, -155497632);
        b = roundH(b, c, d, a, x[10], s34, -1094730640);
        a = roundH(a, b, c, d, x[13], s31, 681279174);
        d = roundH(d, a, b, c, x[0], s32, -358537222);
        c = roundH(c, d, a, b, x[3], s33, -722521979);
        b = roundH(b, c, d, a, x[6], s34, 76029189);
        a = roundH(a, b, c, d, x[9], s31, -640364487);
        d = roundH(d, a, b, c, x[12], s32, -421815835);
        c = roundH(c, d, a, b, x[15], s33, 530742520);
        b = roundH(b, c, d, a, x[2], s34, -995338651);
        a = roundI(a, b, c, d, x[0], s41, -198630844);
        d = roundI(d, a, b, c, x[7], s42, 1126891415);
        c = roundI(c, d, a, b, x[14], s43, -1416354905);
        b = roundI(b, c, d, a, x[5], s44, -57434055);
        a = roundI(a, b, c, d, x[12], s41, 1700485571);
        d = roundI(d, a, b, c, x[3], s42, -1894986606);
        c = roundI(c, d, a, b, x[10], s43, -1051523);
        b = roundI(b, c, d, a, x[1], s44, -2054922799);
        a = roundI(a, b, c, d, x[8], s41, 1873313359);
        d = roundI(d, a, b, c, x[15], s42, -30611744);
        c = roundI(c, d, a, b, x[6], s43, -1560198380);
        b = roundI(b, c, d, a, x[13], s44, 1309151649);
        a = roundI(a, b, c, d, x[4], s41, -145523070);
        d = roundI(d, a, b, c, x[11], s42, -1120210379);
        c = roundI(c, d, a, b, x[2], s43, 718787259);
        b = roundI(b, c, d, a, x[9], s44, -343485551);
        md5Struct.state[0] += a;
        md5Struct.state[1] += b;
        md5Struct.state[2] += c;
        md5Struct.state[3] += d;
    }

    /**
     * Pads a copy so baseState stays untouched. Padding brings the byte count to 56 mod 64, and
     * the 8-byte length then completes the last block. Example: 60 buffered bytes give padLen 120
     * - 60 = 60, totalling 120, which is 56 mod 64, and the length adds 8 for 128 bytes, two
     * blocks.
     */
    public byte[] digestBytes() {
        if (!this.workState.finalized) {
            this.workState.copyFrom(this.baseState);
            // The length is captured before padding, because appending padding raises bitCount.
            long numBits = this.workState.bitCount;
            int bufferIndex = (int) (numBits >>> 3 & 63L);
            int padLen = bufferIndex < 56 ? 56 - bufferIndex : 120 - bufferIndex;
            this.appendBytes(this.workState, PADDING, 0, padLen);
            this.appendBytes(this.workState, lengthToBytes(numBits), 0, 8);
            this.workState.finalized = true;
        }

        // Repeated calls with no update in between reuse the finalized workState instead of
        // padding again.
        return intsToBytes(this.workState.state, 16);
    }

    public String digestHex() {
        return toHex(this.digestBytes());
    }

    /**
     * Discards all hashed data and marks workState stale so the next digest is recomputed.
     */
    public void reset() {
        this.baseState.init();
        this.workState.finalized = false;
    }

    public void update(byte[] input, int offset, int len) {
        this.appendBytes(this.baseState, input, offset, len);
    }

    public void update(byte[] input, int len) {
        this.update(input, 0, len);
    }

    public void update(byte[] input) {
        this.update(input, 0, input.length);
    }

    /**
     * Printing the object runs the full digest computation.
     */
    @Override
    public String toString() {
        return this.digestHex();
    }

    /**
     * Holds the four chaining words, the partial-block buffer and the total length in bits.
     */
    private class Md5State {
        private int[] state;
        private byte[] buffer;
        private long bitCount;
        private boolean finalized;

        private Md5State() {
            this.finalized = true;
            this.state = new int[4];
            this.buffer = new byte[64];
            this.init();
        }

        /**
         * Resets the chaining words and the counter; the buffer keeps its old bytes, which is
         * harmless because bufUsed, derived from bitCount, restarts at 0.
         */
        private void init() {
            this.state[0] = 1732584193;
            this.state[1] = -271733879;
            this.state[2] = -1732584194;
            this.state[3] = 271733878;
            this.bitCount = 0L;
        }

        /**
         * Copies contents into this state's own arrays, so padding workState never alters src.
         */
        private void copyFrom(Md5Digest.Md5State src) {
            System.arraycopy(src.buffer, 0, this.buffer, 0, this.buffer.length);
            System.arraycopy(src.state, 0, this.state, 0, this.state.length);
            this.finalized = src.finalized;
            this.bitCount = src.bitCount;
        }
    }
}
