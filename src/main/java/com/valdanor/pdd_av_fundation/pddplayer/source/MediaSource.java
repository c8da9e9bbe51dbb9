/*
 * Describes one playable media item: its URL, and metadata such as bitrate, feed and author ids,
 * an H.265 flag, an SPS/PPS string, a gear value and an extras map. setUrl and setUri pass any
 * non-empty input through a UriFormatChecker before storing it. getUri parses the Uri lazily from
 * the URL and caches it. Because the Uri and the checker are transient, custom serialization
 * writes the Uri as a string and rebuilds both when the object is read.
 */
package com.valdanor.pdd_av_fundation.pddplayer.source;

import android.net.Uri;
import android.text.TextUtils;

import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class MediaSource implements Serializable {
    private long bitrate;
    protected int urlType;
    private String playerPageFrom;
    /**
     * This field is left out of default serialization; writeObject and readObject carry it as its
     * string form instead.
     */
    protected transient Uri uri;
    /**
     * Stays null until addExtra or setExtra is called, so getExtra can return null.
     */
    protected HashMap<String, Object> extra;
    private String feedId;
    private String authorId;

    protected boolean mIsH265;
    protected String mSpsPps;
    private String gear;

    public interface UrlType {
        int NORMAL = 0; //默认值
        int CACHED = 1;
    }

    /**
     * 输入的url
     *
     * @param url
     */
    public void setUrl(String url) {
        String urll = PlayerNetManager.getInstance().checkChangeProtocol(url);
        // Clearing the cached uri makes getUri parse the new URL; otherwise it would keep
        // returning the Uri of the previous one. It also resets urlType to NORMAL.
        resetSource();
        if (!TextUtils.isEmpty(urll)) {
            this.url = mChecker.checkUri(urll);
        } else {
            // Reached for a null or empty result, which is stored as is without calling the
            // checker.
            this.url = urll;
        }
    }

    public int getUrlType() {
        return urlType;
    }

    protected String url;


    private void resetSource() {
        urlType = MediaSource.UrlType.NORMAL;
        uri = null;
    }


    public String getUrl() {
        return url;
    }

    public Uri getUri() {
        // Parsed only on first use. Returns null when there is neither a stored Uri nor a
        // non-empty URL.
        if (uri == null && !TextUtils.isEmpty(getUrl())) {
            uri = Uri.parse(getUrl());
        }
        return uri;
    }

    public void setUri(Uri uri) {
        // This setter does not touch url or urlType, so getUrl can then differ from getUri.
        if(uri != null && !TextUtils.isEmpty(uri.toString())) {
            this.uri = Uri.parse(mChecker.checkUri(uri.toString()));
        }else {
            this.uri = uri;
        }
    }

    public void addExtra(String key, Object value) {
        if (extra == null) {
            extra = new HashMap<>();
        }
        NullSafeOps.safeMapPut(extra, key, value);
    }

    public HashMap<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(HashMap<String, Object> extra) {
        // Stores the caller's map itself, so later addExtra calls write into that same map.
        this.extra = extra;
    }

    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public boolean isNeedCacheUrl() {
        return urlType == UrlType.CACHED;
    }

    public boolean getIsH265() {
        return mIsH265;
    }

    public void setIsH265(boolean isH265) {
        mIsH265 = isH265;
    }

    public void setLasMPD(String mpdPath) {
        setLasMPD(mpdPath, 0);
    }

    public void setLasMPD(String mpdPath, int type) {
    }

    public String getSpsPps() {
        return mSpsPps;
    }

    public void setSpsPps(String spsPps) {
        mSpsPps = spsPps;
    }

    /**
     * Transient, so it is created both in the constructor and in readObject; without that, setUrl
     * and setUri would fail on a deserialized instance.
     */
    private transient UriFormatChecker mChecker;
    public MediaSource() {
        mChecker = new UriFormatChecker();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order matters: readObject reads the default fields first and then this string, which
        // may be null.
        out.defaultWriteObject();
        out.writeObject(uri != null ? uri.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String uriString = (String) in.readObject();
        uri = uriString != null ? Uri.parse(uriString) : null;
        // Default deserialization skips the constructor's field setup for this class, so the
        // checker has to be rebuilt here.
        mChecker = new UriFormatChecker();
    }

    public void setPlayerPageFrom(String offset) {
        playerPageFrom = offset;
    }
    public String getPlayerPageFrom() {
        return playerPageFrom;
    }

    public void setGear(String gear) {
        this.gear = gear;
    }

    public String getGear() {
        return this.gear;
    }

    public String getOriginUrl() {
        // Returns the same field as getUrl, meaning the value after the protocol and format
        // checks, not the raw input.
        return url;
    }
}
