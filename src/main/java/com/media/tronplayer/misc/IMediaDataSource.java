package com.media.tronplayer.misc;

import java.io.IOException;

/**
 * Random-access byte source for the player. readAt may return fewer than size bytes, so a caller
 * needing a full buffer has to read again from position plus the returned count. offset plus size
 * must fit within buffer.
 */
public interface IMediaDataSource {
    /**
     * Called to request reading into a particular buffer. The implementation should,
     * ideally, attempt to read the full size of the buffer, but it is allowed to
     * read a smaller number of bytes. The actual number of bytes read should be
     * returned.
     *
     * @param position
     *            the position within the media item to read from.
     * @param buffer
     *            the buffer to read the data into.
     * @param offset
     *            the offset within the buffer that the data should be read into.
     * @param size
     *            the number of bytes that this call should attempt to read.
     * @return the number of bytes actually read.
     * @throws IOException
     *             if the data could not be read.
     */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    /**
     * Called to get the size of the media item. This is should be the total number
     * of bytes in the item.
     *
     * @return the size of the media item.
     * @throws IOException
     *         if the size could not be retrieved.
     */
    long getSize() throws IOException;

    /**
     * Called to close the media item.
     *
     * @throws IOException
     *             if the item could not be closed.
     */
    void close() throws IOException;
}
