package xmg.mobilebase.decompress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import xmg.mobilebase.sevenz.SevenZEntry;
import xmg.mobilebase.sevenz.SevenZInputStream;
import xmg.mobilebase.util.bytes.StreamUtils;

/**
 * Unpacks a 7z archive read from a stream into a folder, entry by entry, like BrotliZipExtractor
 * does for brotli zips.
 */
public class StreamDecompressor {

    /**
     * Writes every file entry of the 7z archive in {@code in} under {@code dest}; directory entries
     * and entries whose path would leave {@code dest} are skipped. The stream is consumed.
     */
    public static void decompress(InputStream in, String dest) throws IOException {
        SevenZInputStream sevenZ = null;
        try {
            sevenZ = new SevenZInputStream(in);
            String destPath = new File(dest + File.separator).getCanonicalPath();
            if (!destPath.endsWith(File.separator)) {
                destPath = destPath + File.separator;
            }
            SevenZEntry entry;
            while ((entry = sevenZ.getNextEntry()) != null) {
                if (entry.isDirectory() || entry.getName() == null) {
                    continue;
                }
                File extractFile = new File(dest + File.separator + entry.getName());
                if (!extractFile.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                StreamUtils.writeToFile(StreamUtils.toByteArray(sevenZ), extractFile);
            }
        } finally {
            StreamUtils.closeQuietly(sevenZ);
        }
    }
}
