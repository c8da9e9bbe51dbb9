/*
 * Unpacks the file entries of a brotli-compressed zip stream into a destination directory.
 * extractAll wraps the input in BrotliZipInputStream and walks its entries in order. For each
 * entry it reads the entry's bytes from that stream and writes them to a file under dest. It skips
 * directory entries, names containing "../", and any entry whose canonical path falls outside the
 * destination, and it closes the stream on every exit.
 */
package xmg.mobilebase.brotli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import xmg.mobilebase.util.bytes.StreamUtils;

/**
 * Provide a static method extractAll to extract the entire zip file
 */
public class BrotliZipExtractor {
    static {
        try {
            System.loadLibrary("brotli");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void extractAll(InputStream zipStream, String dest) throws IOException {
        BrotliZipInputStream zis = null;
        try {
            zis = new BrotliZipInputStream(zipStream);
            String destPath = new File(dest + File.separator).getCanonicalPath();
            // The trailing separator makes the prefix test below exact: with dest "/data/out", a
            // target such as "/data/outx/a" does not start with "/data/out/" and is skipped.
            if (!destPath.endsWith(File.separator)) {
                destPath = destPath + File.separator;
            }
            ZipEntryInfo entry;
            while ((entry = zis.nextEntry()) != null) {
                if (isUnsafeEntry(entry)) {
                    continue;
                }
                File extractFile = new File(dest + File.separator + entry.getName());
                if (!extractFile.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                // The zip stream reads only the current entry, so toByteArray stops at that
                // entry's end.
                StreamUtils.writeToFile(StreamUtils.toByteArray(zis), extractFile);
            }
        } finally {
            StreamUtils.closeQuietly(zis);
        }
    }

    private static boolean isUnsafeEntry(ZipEntryInfo entry) {
        return entry.isDirectory() || entry.getName() != null && entry.getName().contains("../");
    }
}
