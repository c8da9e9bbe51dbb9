package xmg.mobilebase.sevenz;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a 7z archive entry by entry, like ZipInputStream: getNextEntry moves to the next entry and
 * read returns that entry's bytes. The archive is read into memory first (7z needs random access).
 */
public class SevenZInputStream extends InputStream {
    private final SevenZFile file;

    public SevenZInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        file = new SevenZFile(new SeekableInMemoryByteChannel(bytes.toByteArray()));
    }

    /**
     * The next entry, or null after the last.
     */
    public SevenZEntry getNextEntry() throws IOException {
        SevenZArchiveEntry entry = file.getNextEntry();
        return entry == null ? null : new SevenZEntry(entry);
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
