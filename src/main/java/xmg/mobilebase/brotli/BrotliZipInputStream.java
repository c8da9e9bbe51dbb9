/*
 * Reads a zip archive whose whole byte stream is brotli-compressed: the input is buffered,
 * brotli-decoded and then parsed as zip. Reads on this stream return the current entry's data.
 * nextEntry moves to the next entry, wraps it in ZipEntryInfo and returns null once no entries
 * remain, so it must be called before each entry is read.
 */
package xmg.mobilebase.brotli;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.brotli.dec.BrotliInputStream;

/**
 * zip dec stream based on brotli and zip
 */
public class BrotliZipInputStream extends FilterInputStream {
    static {
        try {
            System.loadLibrary("brotli");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private ZipInputStream zipInputStream;

    public BrotliZipInputStream(InputStream in) throws IOException {
        super(new ZipInputStream(new BrotliInputStream(new BufferedInputStream(in))));
        zipInputStream = (ZipInputStream) this.in;
    }

    public ZipEntryInfo nextEntry() throws IOException {
        ZipEntry entry = zipInputStream.getNextEntry();
        if (entry != null) {
            return new ZipEntryInfo(entry);
        }
        return null;
    }
}
