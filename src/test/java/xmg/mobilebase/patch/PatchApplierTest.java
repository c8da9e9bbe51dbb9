package xmg.mobilebase.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class PatchApplierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] OLD = "station parcel list v1: 12 parcels on shelf A".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NEW = "station parcel list v2: 15 parcels on shelf B, 3 sent home".getBytes(StandardCharsets.UTF_8);

    /** A patch as the format's comment lays it out: one control triple, a diff block, an extra block. */
    private static byte[] makePatch(byte[] oldData, byte[] newData, int crc) throws IOException {
        int same = Math.min(oldData.length, newData.length) - 6; // bytes added onto the old file
        byte[] diff = new byte[same];
        for (int i = 0; i < same; i++) {
            diff[i] = (byte) (newData[i] - oldData[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("PDD_DIFF".getBytes(StandardCharsets.US_ASCII));
        out.write(le(24));
        out.write(le(diff.length));
        out.write(le(newData.length));
        out.write(le(crc));
        out.write(le(same));
        out.write(le(newData.length - same));
        out.write(le(0));
        out.write(diff);
        out.write(newData, same, newData.length - same);
        return out.toByteArray();
    }

    private static byte[] le(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v >>> (8 * i));
        }
        return b;
    }

    /** The format keeps the CRC-32 register without the final inversion. */
    private static int crcOf(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return ~(int) crc.getValue();
    }

    @Test
    public void patchAppliedToFileMatchesNewFile() throws IOException {
        File oldFile = tmp.newFile("list.old");
        Files.write(oldFile.toPath(), OLD);
        File newFile = tmp.newFile("list.new");
        byte[] patch = makePatch(OLD, NEW, crcOf(NEW));

        try (FileInputStream oldIn = new FileInputStream(oldFile); FileOutputStream out = new FileOutputStream(newFile)) {
            PatchApplier.applyPatchToFile(oldIn, new ByteArrayInputStream(patch), new ByteArrayInputStream(patch),
                    new ByteArrayInputStream(patch), out, oldFile);
        }
        assertArrayEquals(NEW, Files.readAllBytes(newFile.toPath()));
        assertArrayEquals(NEW, PatchApplier.applyPatch(OLD, patch));
    }

    @Test
    public void crcMismatchOrBadHeaderIsRefused() throws IOException {
        byte[] badCrc = makePatch(OLD, NEW, crcOf(NEW) + 1);
        assertRefused(badCrc, "crc32 not match");
        File oldFile = tmp.newFile("list.old");
        Files.write(oldFile.toPath(), OLD);
        try (FileInputStream oldIn = new FileInputStream(oldFile);
             FileOutputStream out = new FileOutputStream(tmp.newFile("list.new"))) {
            PatchApplier.applyPatchToFile(oldIn, new ByteArrayInputStream(badCrc), new ByteArrayInputStream(badCrc),
                    new ByteArrayInputStream(badCrc), out, oldFile);
            fail("a patch whose result fails the CRC must be refused");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("crc32 not match"));
        }

        byte[] wrongMagic = makePatch(OLD, NEW, crcOf(NEW));
        wrongMagic[0] = 'X';
        assertRefused(wrongMagic, "Corrupt patch");
        byte[] truncated = java.util.Arrays.copyOf(makePatch(OLD, NEW, crcOf(NEW)), 70);
        assertRefused(truncated, "");
    }

    private static void assertRefused(byte[] patch, String why) {
        try {
            PatchApplier.applyPatch(OLD, patch);
            fail("patch should be refused: " + why);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }
}
