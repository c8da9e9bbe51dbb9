package xmg.mobilebase.patch;

import java.io.ByteArrayInputStream;

/**
 * A safe version of the ByteArrayInputStream
 */
public class SafeByteArrayInputStream extends ByteArrayInputStream {
    public SafeByteArrayInputStream(byte bytes[]) {
        super(bytes);
    }

    /**
     * Returns 0 for a zero-length read, also at the end of the stream.
     */
    @Override
    public int read(byte b[], int off, int len) {
        if (len == 0) {
            return 0;
        } else
            return super.read(b, off, len);
    }
}
