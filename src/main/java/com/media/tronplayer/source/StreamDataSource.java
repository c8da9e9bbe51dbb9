/*
 * Serves random-access reads over a sequential InputStream by tracking the stream position. When a
 * read asks for another offset, it resets the stream and skips forward to that offset. create
 * opens an app asset in random-access mode. After close, getSize gives 0 and reads return 0.
 */
package com.media.tronplayer.source;

import android.content.Context;
import android.content.res.AssetManager;

import com.media.tronplayer.misc.IMediaDataSource;

import java.io.IOException;
import java.io.InputStream;

public class StreamDataSource implements IMediaDataSource {
    private static final String TAG = "StreamDataSource";
    private InputStream mInputStream;
    private long mPosition = 0;

    public StreamDataSource(InputStream inputStream) {
        mInputStream = inputStream;
    }

    public static StreamDataSource create(Context c, String path) throws IOException {
        InputStream inputStream = c.getAssets().open(path, AssetManager.ACCESS_RANDOM);
        return new StreamDataSource(inputStream);
    }

    @Override
    public void close() throws IOException {
        if (this.mInputStream != null) this.mInputStream.close();
        this.mInputStream = null;
    }

    @Override
    public long getSize() throws IOException {
        // The size is whatever available() reports at the moment of the call.
        if (this.mInputStream != null) return this.mInputStream.available();
        return 0;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // A zero or negative size is returned unchanged without touching the stream or the
        // position.
        if (size <= 0) return size;

        // Rewind and skip when the requested position differs from the current one
        if (mPosition != position) {
            if (this.mInputStream != null) {
                // reset returns to the stream's mark and skip moves forward from there. mPosition
                // takes the count skip reports, which may fall short of the requested position.
                this.mInputStream.reset();
                this.mPosition = this.mInputStream.skip(position);
            }
        }

        int read = 0;
        if (this.mInputStream != null) read = this.mInputStream.read(buffer, offset, size);
        // Example: readAt(100, buf, 0, 50) from position 0 resets, skips to 100 and reads up to 50
        // bytes. If 50 arrive, mPosition becomes 150, so a following readAt(150, ...) reads on
        // without rewinding.
        mPosition += read;
        return read;
    }
}
