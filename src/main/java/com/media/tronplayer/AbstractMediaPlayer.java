/*
 * Base player whose stream-callback setDataSource always throws UnsupportedOperationException;
 * subclasses must override it to support that.
 */
package com.media.tronplayer;

import com.media.tronplayer.misc.IMediaDataSource;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
       throw new UnsupportedOperationException();
    }
}
