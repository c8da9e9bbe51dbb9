/*
 * Holds one selectable stream variant. Url, bitrate, start offset and frame size are fixed at
 * construction, and hash, file size and piece length can be added later through a chained
 * setShawInfo. The url is rewritten by PlayerNetManager.checkChangeProtocol on every write.
 */
package com.media.tronplayer.preload;

import com.media.tronplayer.net.PlayerNetManager;

public class StreamSource {
    private String url;
    private int bitrate;
    private int offset;
    private int width;
    private int height;

    private String infoHash;
    private long fileSize;
    private int pieceLen;

    public StreamSource(String url, int bitrate, int offset, int width, int height) {
        setUrl(url);
        this.bitrate = bitrate;
        this.offset = offset;
        this.width = width;
        this.height = height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getHeight() {
        return height;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public int getOffset() {
        return offset;
    }

    public int getPieceLen() {
        return pieceLen;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Returns this so the call can follow new StreamSource(...) in one expression. Until it is
     * called, infoHash stays null and fileSize and pieceLen stay 0.
     */
    public StreamSource setShawInfo(String infoHash, long fileSize, int pieceLen) {
        this.infoHash = infoHash;
        this.fileSize = fileSize;
        this.pieceLen = pieceLen;
        return this;
    }

    public void setUrl(String url) {
        this.url = PlayerNetManager.getInstance().checkChangeProtocol(url);
    }

    @Override
    public String toString() {
        return "StreamSource{" +
                "url='" + url + '\'' +
                ", bitrate=" + bitrate +
                ", offset=" + offset +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
