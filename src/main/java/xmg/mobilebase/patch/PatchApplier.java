/*
 * Rebuilds a new file from old data and a PDD_DIFF patch laid out as described below, then checks
 * the result against the header's CRC-32. applyPatch works in memory, with three
 * SafeByteArrayInputStream cursors over one patch array: one each for the control, diff and extra
 * blocks. applyPatchToFile does the same over caller-supplied streams, writing 1024-byte chunks
 * and updating the CRC as it goes. Both decode integers with readOffset and report bad input
 * through throwPatchError.
 */
package xmg.mobilebase.patch;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A Java-version of the applier
 */
public class PatchApplier {

    /**
     * The newData argument holds the old bytes being patched, and oldSize is its length; the
     * result is a fresh array of the header's new size.
     */
    public static byte[] applyPatch(byte newData[], byte[] patchData) throws IOException {

        int c;
        int newpos = 0;
        byte[] head = new byte[40];
        int oldSize = newData.length;
        int newSize = 0;
        int[] bzctrl = new int[3];
        byte[] buffer = new byte[8];
        long bzctrllen, bzdatalen;
        int newCrc32;
        InputStream cpfis;
        InputStream dpfis;
        InputStream epfis;

        /*
            File format:
                0   8   "PDD_DIFF"
                8   8   X (length of control block)
                16  8   Y (length of diff block)
                24  8   sizeof(newfile)
                32  8   crc32 of newfile
                40  X   control block
                40+X    diff block
                40+X+Y  extra block

                Integers are 8 bytes little-endian and are read as their absolute value.

                The new file is the result of the following algorithm.

                    oldpos=0;newpos=0;
                    while(newpos<sizeof(newfile)) {
                     Read integers x, y and z from control block
                     Read x bytes from diff block.
                     Add them byte-by-byte to the bytes from oldfile starting at oldpos
                     (bytes outside oldfile are left unchanged).
                     newpos+=x; oldpos+=x;
                     Read y bytes from extra block.
                     newpos+=y;
                     oldpos+=z;
                    }
         */

        cpfis = new SafeByteArrayInputStream(patchData);
        if (patchData.length < 40) {
            throw new IOException("Invalid header " + patchData);
        }

        String ustr = new String(patchData, 0, 8);
        if (!ustr.startsWith("PDD_DIFF")) {
            throw new IOException("Corrupt patch\n");
        }

        // Consumes the 40-byte header so cpfis sits at the start of the control block for the
        // loop.
        c = cpfis.read(head);
        bzctrllen = readOffset(head, 8);
        bzdatalen = readOffset(head, 16);
        newSize = readOffset(head, 24);
        newCrc32 = readOffset(head, 32);

        // readOffset narrows to int, so a field whose low 32 bits set the sign bit arrives
        // negative and is rejected here.
        if (bzctrllen < 0 || bzdatalen < 0 || newSize < 0) {
            throw new IOException("Corrupt patch, bzctrllen" +
                    bzctrllen + ",bzdatalen=" + bzdatalen + ",newsize=" + newSize + "\n");
        }
        // The diff cursor skips to 40 + X, and the extra cursor below skips to 40 + X + Y; e.g. X
        // = 24 and Y = 100 give offsets 64 and 164, and a shorter patch skips fewer bytes and
        // fails.
        dpfis = new SafeByteArrayInputStream(patchData);
        if (dpfis.skip(40 + bzctrllen) != 40 + bzctrllen) {
            throwPatchError("fseeko(%s, %d)", patchData, 40 + bzctrllen);
        }

        epfis = new SafeByteArrayInputStream(patchData);
        if (epfis.skip(40 + bzctrllen + bzdatalen) != 40 + bzctrllen + bzdatalen) {
            throwPatchError("fseeko(%s, %d)", patchData, 40 + bzctrllen + bzdatalen);
        }

        byte[] newData_1 = new byte[newSize];
        int oldpos = 0;

        // Each pass reads one 24-byte control triple x, y, z and moves newpos by x + y; the loop
        // ends once newpos reaches newSize.
        while (newpos < newSize) {
            for (c = 0; c <= 2; c++) {
                if (cpfis.read(buffer, 0, 8) < 8) {
                    throwPatchError("Corrupt patch\n");
                }
                bzctrl[c] = readControl(buffer);
            }

            if (bzctrl[0] + newpos > newSize) {
                throwPatchError("Corrupt patch, newpos=" + newpos + ",ctrl[0]=" + bzctrl[0] + ",newsize=" + newSize + "\n");
            }

            // SafeByteArrayInputStream returns 0 for a zero-length read, even at the end of the
            // stream, so a step with x = 0 passes this check.
            if (dpfis.read(newData_1, newpos, bzctrl[0]) < bzctrl[0]) {
                throwPatchError("Corrupt patch\n");
            }

            // Old bytes are added with byte wraparound, e.g. diff 0x05 plus old 0xFE gives 0x03;
            // positions outside the old data keep the diff byte as read.
            for (int i = 0; i < bzctrl[0]; i++) {
                if ((oldpos + i >= 0) && (oldpos + i < oldSize)) {
                    newData_1[newpos + i] += newData[oldpos + i];
                }
            }

            newpos += bzctrl[0];
            oldpos += bzctrl[0];

            if (newpos + bzctrl[1] > newSize) {
                throwPatchError("Corrupt patch\n");
            }

            long lenread = epfis.read(newData_1, newpos, bzctrl[1]);
            if (lenread < bzctrl[1]) {
                throwPatchError("Corrupt patch lenread=" + lenread + "ctrl[1]=" + bzctrl[1] + "\n");
            }

            newpos += bzctrl[1];
            oldpos += bzctrl[2];
        }
        epfis.close();

        try {
            cpfis.close();
            dpfis.close();
            epfis.close();
        } catch (IOException e) {
            throwPatchError("fclose(%s)", patchData);
        }

        // A mismatch throws, so the caller never gets bytes that disagree with the header CRC.
        int newCrc32_1 = Crc32Util.computeCrc32(newData_1, 0, newSize);

        if (newCrc32_1 != newCrc32) {
            throwPatchError("new file patch err, crc32 not match");
        }
        return newData_1;
    }

    /**
     * cpfis, dpfis and epfis must each start at offset 0 of the same patch: the header is read
     * from cpfis and the other two are skipped to their blocks here. Output goes to newfis as it
     * is made, so after a later error it may hold partial data; newfis is flushed but not closed.
     */
    public static void applyPatchToFile(FileInputStream oldfis, InputStream cpfis, InputStream dpfis, InputStream epfis, FileOutputStream newfis, File oldFile)
            throws IOException {

        byte[] header_buffer = new byte[40];
        int c;
        int newsize;
        int newcrc32;
        long bzctrllen;
        long bzdatalen;

        if (readFully(cpfis, header_buffer, 0, 40) < 40) {
            throw new IOException("Invalid header ");
        }

        String str_tbsdiff = new String(header_buffer);
        if (!str_tbsdiff.startsWith("PDD_DIFF")) {
            throw new IOException("Corrupt patch\n");
        }

        bzctrllen = readOffset(header_buffer, 8);
        bzdatalen = readOffset(header_buffer, 16);
        newsize = readOffset(header_buffer, 24);
        newcrc32 = readOffset(header_buffer, 32);

        if (bzctrllen < 0 || bzdatalen < 0 || newsize < 0) {
            throw new IOException("Corrupt patch, bzctrllen" +
                    bzctrllen + ",bzdatalen=" + bzdatalen + ",newsize=" + newsize + "\n");
        }

        // skipFully repeats skip until the count is reached or no progress is made, so a short
        // count means the stream ended before the block start.
        long skip_1 = skipFully(dpfis, 40 + bzctrllen);
        if (skip_1 != (40 + bzctrllen)) {
            throwPatchError("fseeko(%d)", 40 + bzctrllen);
        }

        long skip_2 = skipFully(epfis, 40 + bzctrllen + bzdatalen);
        if (skip_2 != (40 + bzctrllen + bzdatalen)) {
            throwPatchError("fseeko(%d)", 40 + bzctrllen + bzdatalen);
        }

        // Runs are handled as whole 1024-byte chunks plus one remainder; e.g. x = 2500 gives two
        // full chunks and a 452-byte tail.
        int CHUNK = 1024;
        byte[] buf = new byte[CHUNK];
        byte[] bufRead = new byte[CHUNK];
        int[] bzcrl = new int[3];
        byte[] bufUUbuffer = new byte[8];
        int newpos = 0;
        // Starting at -1 like computeCrc32 makes the chunked updateCrc calls match one pass over
        // the whole new file.
        int crc = -1;
        int oldpos = 0;

        while (newpos < newsize) {
            for (c = 0; c <= 2; c++) {
                if (readFully(cpfis, bufUUbuffer, 0, 8) < 8) {
                    throwPatchError("Corrupt patch\n");
                }
                bzcrl[c] = readControl(bufUUbuffer);
            }

            if (bzcrl[0] + newpos > newsize) {
                throwPatchError("Corrupt patch, newpos=" + newpos + ",ctrl[0]=" + bzcrl[0] + ",newsize=" + newsize + "\n");
            }

            long lenread = 0;
            for (int i = 0; i < bzcrl[0] / CHUNK; i++) {
                lenread += readFully(dpfis, buf, 0, CHUNK);
                // The old stream is read in sequence; a short count near the end of the old file
                // leaves the rest of the chunk as plain diff bytes.
                int readRet = readFully(oldfis, bufRead, 0, CHUNK);
                for (int j = 0; j < readRet; j++) {
                    if ((j >= 0) && (j < CHUNK)) {
                        buf[j] += bufRead[j];
                    }
                }

                // The chunk is hashed and written before lenread is checked, so a short diff block
                // throws only after that output is written.
                crc = Crc32Util.updateCrc(buf, 0, CHUNK, crc);
                newfis.write(buf, 0, CHUNK);
            }

            if (bzcrl[0] % CHUNK != 0) {
                lenread += readFully(dpfis, buf, 0, bzcrl[0] % CHUNK);
                int readRet = readFully(oldfis, bufRead, 0, bzcrl[0] % CHUNK);
                for (int j = 0; j < readRet; j++) {
                    if ((j >= 0) && (j < bzcrl[0] % CHUNK)) {
                        buf[j] += bufRead[j];
                    }
                }
                crc = Crc32Util.updateCrc(buf, 0, bzcrl[0] % CHUNK, crc);
                newfis.write(buf, 0, bzcrl[0] % CHUNK);
            }

            if (lenread < bzcrl[0]) {
                throwPatchError("Corrupt patch\n");
            }

            newpos += bzcrl[0];
            oldpos += bzcrl[0];

            if (newpos + bzcrl[1] > newsize) {
                throwPatchError("Corrupt patch\n");
            }

            lenread = 0;

            for (int i = 0; i < bzcrl[1] / CHUNK; i++) {
                lenread += readFully(epfis, buf, 0, CHUNK);
                crc = Crc32Util.updateCrc(buf, 0, CHUNK, crc);
                newfis.write(buf, 0, CHUNK);
            }

            if (bzcrl[1] % CHUNK != 0) {
                lenread += readFully(epfis, buf, 0, bzcrl[1] % CHUNK);
                crc = Crc32Util.updateCrc(buf, 0, bzcrl[1] % CHUNK, crc);
                newfis.write(buf, 0, bzcrl[1] % CHUNK);
            }

            if (lenread < bzcrl[1]) {
                throwPatchError("Corrupt patch lenread=" + lenread + "ctrl[1]=" + bzcrl[1] + "\n");
            }

            newpos += bzcrl[1];
            oldpos += bzcrl[2];
            // on older SDKs a backward move reopens the old file and skips forward to oldpos
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && bzcrl[2] < 0) {
                // The reopened stream replaces the parameter only inside this method; the stream
                // the caller passed is the one closed here.
                oldfis.close();
                oldfis = new FileInputStream(oldFile);
                skipFully(oldfis, oldpos);
            } else {
                // Skipping by z keeps the old stream's position in step with oldpos when the diff
                // step read all x old bytes.
                skipFully(oldfis, bzcrl[2]);
            }
        }


        newfis.flush();

        // This is checked only after all output is written, so a mismatch rejects a file that
        // newfis already holds in full.
        if (crc != newcrc32) {
            throwPatchError("new file patch err, crc32 not match");
        }
    }

    /**
     * Every message goes through String.format, even one passed without args, so a literal % in
     * msg would be read as a specifier.
     */
    public static void throwPatchError(String msg, Object... args) throws IOException {
        throw new IOException(String.format(msg, args));
    }

    /**
     * Builds the value from byte 7 down to byte 0, so the bytes are little-endian; e.g. 10 01 00
     * 00 00 00 00 00 gives 0x0110 = 272. The value is then made non-negative, and the cast keeps
     * its low 32 bits.
     */
    private static int readOffset(byte[] buffer, int offset) {
        long y = 0;
        for (int i = 7; i >= 0; i--) {
            y = y << 8;
            y = y | ((long) buffer[i + offset]) & 0xff;
        }

        y = y < 0 ? -y : y;
        return (int) y;
    }

    private static int readControl(byte[] buffer) {
        return readOffset(buffer, 0);
    }

    /**
     * Returns len unless the stream ends first, then returns the bytes read so far; callers
     * compare that count with what they asked for.
     */
    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total != len) {
            int numRead = in.read(b, off + total, len - total);

            if (numRead == -1) {
                break;
            }
            total += numRead;
        }
        return total;
    }

    /**
     * Returns the bytes actually skipped and stops early when skip returns 0.
     */
    private static long skipFully(InputStream in, long total) throws IOException {
        long skipped = 0;
        while (skipped != total) {
            long val = in.skip(total - skipped);

            if (val == 0) {
                break;
            }
            skipped += val;
        }
        return skipped;
    }
}
