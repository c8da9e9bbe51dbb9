/*
 * Copies byte and character streams through fixed-size buffers and counts what was copied.
 * readToString decodes an InputStream with the given charset into a StringBuilderWriter and
 * returns its text. A null charset means the platform default. Byte copies run from copyToInt
 * through copyDefault and copyWithBufferSize down to copyLong. Character copies run from
 * copyCharsToInt through copyCharsDefault down to copyCharsBuffered. No method here closes or
 * flushes a stream.
 */
package com.android.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class StreamUtils {

    public static String readToString(InputStream is, Charset charset) throws IOException {
        StringBuilderWriter writer = new StringBuilderWriter();
        copyToWriter(is, writer, charset);
        return writer.toString();
    }

    /**
     * Copies all bytes and returns their count, or -1 if the count does not fit in an {@code int}.
     */
    public static int copyToInt(InputStream in, OutputStream out) throws IOException {
        long total = copyDefault(in, out);
        // Example: a copy of 3,000,000,000 bytes exceeds 2,147,483,647, so it yields -1 instead of
        // a wrapped negative count.
        return total > Integer.MAX_VALUE ? -1 : (int)total;
    }

    public static long copyWithBufferSize(InputStream in, OutputStream out, int bufferSize)
            throws IOException {
        // A negative bufferSize makes the array allocation throw NegativeArraySizeException before
        // anything is read.
        return copyLong(in, out, new byte[bufferSize]);
    }

    public static long copyDefault(InputStream in, OutputStream out) throws IOException {
        return copyWithBufferSize(in, out, 4096);
    }

    public static long copyLong(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        long count;
        int read;
        // The loop stops only when read returns -1. The running total is a long, so it does not
        // overflow on large streams.
        for(count = 0L; -1 != (read = in.read(buffer)); count += (long)read) {
            out.write(buffer, 0, read);
        }

        return count;
    }

    public static void copyToWriter(InputStream is, Writer writer, Charset charset) throws IOException {
        copyCharsToInt(new InputStreamReader(is, CharsetUtils.orDefault(charset)), writer);
    }

    /**
     * Copies all chars and returns their count, or -1 if the count does not fit in an {@code int}.
     */
    public static int copyCharsToInt(Reader in, Writer out) throws IOException {
        long total = copyCharsDefault(in, out);
        return total > Integer.MAX_VALUE ? -1 : (int)total;
    }

    public static long copyCharsDefault(Reader in, Writer out) throws IOException {
        return copyCharsBuffered(in, out, new char[4096]);
    }

    public static long copyCharsBuffered(Reader in, Writer out, char[] buffer) throws IOException {
        long count;
        int read;
        for(count = 0L; -1 != (read = in.read(buffer)); count += (long)read) {
            out.write(buffer, 0, read);
        }

        return count;
    }

}
