package tv.danmaku.ijk.media.player.source;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Adapts an InputStream to random-access reads; seeking relies on the stream supporting reset.
 */
public class StreamDataSource implements IMediaDataSource
{
    private static final String TAG = "StreamDataSource";

    private InputStream mInputStream = null;
    /**
     * Stream offset the next read will start from; it is compared with the requested position to
     * avoid re-seeking on sequential reads.
     */
    private long mPosition = 0;

    public StreamDataSource(InputStream inputStream)
    {
        mInputStream = inputStream;
    }

    /**
     * Called to request data from the given position.
     * <p>
     * Reads up to {@code size} bytes into {@code buffer} and returns the
     * number of bytes read, as reported by the underlying stream.
     *
     * @param position the position in the data source to read from.
     * @param buffer   the buffer to read data into.
     * @param offset   the offset into the buffer to store data.
     * @param size     the number of bytes to read.
     * @return the number of bytes read, or -1 at the end of the stream.
     */
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException
    {
        if (size <= 0)
        {
            // A size of zero or less is returned unchanged without touching the stream.
            return size;
        }
        if (mPosition != position)
        {
            // A seek rewinds to the mark and skips forward. With assets opened in random mode,
            // reset goes back to the start of the file.
            mInputStream.reset();
            // The actual skip count is stored, so mPosition follows the real stream position even
            // if fewer bytes were skipped.
            mPosition = mInputStream.skip(position);
        }
        int readSize = mInputStream.read(buffer, offset, size);
        mPosition += readSize;
        return readSize;
    }

    /**
     * Called to get the media's size.
     *
     * @return the number of bytes available in the stream.
     */
    @Override
    public long getSize() throws IOException
    {
        // available() stands in for the total size; this holds only while the stream is at its
        // start.
        return mInputStream.available();
    }

    /**
     * Called to close the data source.
     * This method is responsible for clean up.
     */
    @Override
    public void close() throws IOException
    {
        if (mInputStream != null)
        {
            mInputStream.close();
        }
        // Null after close, so a second close does nothing; reads after close are not guarded.
        mInputStream = null;
    }

    /**
     * 将assets中的文件转换为StreamDataSource
     */
    public static StreamDataSource create(Context context, String filePath) throws IOException
    {
        AssetManager assetManager = context.getAssets();
        // ACCESS_RANDOM is requested because readAt seeks with reset and skip.
        InputStream inputStream = assetManager.open(filePath, AssetManager.ACCESS_RANDOM);
        return new StreamDataSource(inputStream);
    }
}
