package xmg.mobilebase.brotli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BrotliZipExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] zip(String[] names, byte[][] contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                if (contents[i] != null) {
                    zip.write(contents[i]);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A valid brotli stream made of stored (uncompressed) meta-blocks, as RFC 7932 allows; enough
     * to feed the decoder without an encoder on the test path.
     */
    private static byte[] brotliStored(byte[] data) {
        BitWriter w = new BitWriter();
        w.bits(0, 1); // WBITS = 16
        for (int off = 0; off < data.length; off += 65536) {
            int len = Math.min(65536, data.length - off);
            w.bits(0, 1); // ISLAST = 0
            w.bits(0, 2); // MNIBBLES = 4
            w.bits(len - 1, 16); // MLEN - 1
            w.bits(1, 1); // ISUNCOMPRESSED
            w.alignToByte();
            w.out.write(data, off, len);
        }
        w.bits(1, 1); // ISLAST
        w.bits(1, 1); // ISLASTEMPTY
        w.alignToByte();
        return w.out.toByteArray();
    }

    private static final class BitWriter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc;
        int count;

        void bits(int value, int n) {
            for (int i = 0; i < n; i++) {
                acc |= ((value >>> i) & 1) << count;
                if (++count == 8) {
                    out.write(acc);
                    acc = 0;
                    count = 0;
                }
            }
        }

        void alignToByte() {
            if (count > 0) {
                out.write(acc);
                acc = 0;
                count = 0;
            }
        }
    }

    @Test
    public void extractsEveryEntryOfABrotliZip() throws IOException {
        byte[] big = new byte[150_000]; // spans several brotli meta-blocks
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31 + 7);
        }
        byte[] manifest = "{\"compId\":\"station.web\",\"version\":\"1.0.3\"}".getBytes(StandardCharsets.UTF_8);
        byte[] archive = brotliStored(zip(new String[]{"manifest.json", "res/", "res/app.bin"},
                new byte[][]{manifest, null, big}));
        File dest = tmp.newFolder("comp");

        BrotliZipExtractor.extractAll(new ByteArrayInputStream(archive), dest.getPath());

        assertArrayEquals(manifest, Files.readAllBytes(new File(dest, "manifest.json").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "res/app.bin").toPath()));
    }

    @Test
    public void entriesLeavingTheFolderAreSkippedAndNonBrotliInputFails() throws IOException {
        byte[] archive = brotliStored(zip(new String[]{"../outside.txt", "a/../../outside2.txt", "ok.txt"},
                new byte[][]{{1}, {2}, {3}}));
        File root = tmp.newFolder("root");
        File dest = new File(root, "comp");

        BrotliZipExtractor.extractAll(new ByteArrayInputStream(archive), dest.getPath());

        assertArrayEquals(new byte[]{3}, Files.readAllBytes(new File(dest, "ok.txt").toPath()));
        assertFalse(new File(root, "outside.txt").exists());
        assertFalse(new File(root, "outside2.txt").exists());
        assertEquals(1, dest.list().length);

        try {
            // a plain zip is not a brotli stream
            BrotliZipExtractor.extractAll(new ByteArrayInputStream(zip(new String[]{"x"}, new byte[][]{{9}})),
                    tmp.newFolder("plain").getPath());
            fail("a zip that is not brotli-compressed must not extract");
        } catch (IOException expected) {
        }
    }
}
