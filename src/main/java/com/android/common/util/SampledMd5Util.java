/*
 * Builds an MD5 hex string from sampled regions of a file rather than all of it, using Md5Digest,
 * and rejects with IOException any file whose available byte count is under twice bufferLen.
 */
package com.android.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import meco.logger.MLog;

public class SampledMd5Util {

    public SampledMd5Util() {
    }

    // Hashes three bufferLen-sized samples of the file instead of its whole content.
    public static String computeSampledHash(File file, int bufferLen) throws IOException {
        FileInputStream fileStream = null;
        Md5Digest md5Digest = new Md5Digest();

        String result;
        try {
            byte[] bytes = new byte[bufferLen];
            fileStream = new FileInputStream(file);
            int size = fileStream.available();
            // Example: bufferLen 100 requires at least 200 available bytes.
            if (size < bufferLen * 2) {
                throw new IOException(String.format("getHashString: file length %d illegal, file %s, bufferLen %d", size, file.getAbsolutePath(), bufferLen));
            }

            // Read counts are ignored and update always hashes the whole buffer, so a short read
            // hashes bytes left over from an earlier read.
            fileStream.read(bytes);
            md5Digest.update(bytes);
            // A quarter of the size, counted from the end of the first sample: for size 1000 and
            // bufferLen 100, the second sample starts at byte 350.
            int skipLen = size >> 2;
            MLog.d("Meco.SimpleMd5", "Will skip the next " + skipLen + " bytes.");
            fileStream.skip(skipLen);
            fileStream.read(bytes);
            md5Digest.update(bytes);
            skipLen = size - bufferLen;
            MLog.d("Meco.SimpleMd5", "Will skip the next " + skipLen + " bytes.");
            fileStream.skip(skipLen);
            fileStream.read(bytes);
            md5Digest.update(bytes);
            result = md5Digest.digestHex();
        } finally {
            // Runs on success and on failure, including the size check.
            xmg.mobilebase.util.bytes.StreamUtils.closeQuietly(fileStream);
        }

        return result;
    }
}
