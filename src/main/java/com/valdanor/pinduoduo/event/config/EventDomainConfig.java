/*
 * Holds the upload settings of one event domain, with defaults of gzip off, https on, a cache of
 * 300 entries, a 20480 batch budget, a 30000 ms interval cap and no encryption. Per-type flush
 * intervals are kept in a Bundle keyed by the type number as a string, and types without an entry
 * fall back to 1000 ms. The object can cross an Android Parcel; the Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them. The custom FlushIntervalControl is not
 * parceled, so a copy read from a Parcel has none.
 */
package com.valdanor.pinduoduo.event.config;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class EventDomainConfig implements Parcelable {
    /**
     * Values for encryptLevel; EventDomain.sendRequest copies the level onto each EventRequest.
     */
    public final static int ENCRYPT_NONE = 0, ENCRYPT_WITH_DEGRADE = 1, ENCRYPT_ONLY = 2;
    private static final int DEFAULT_FLUSH_INTERVAL = 1000;
    private boolean gzipEnabled = false;
    private boolean httpsEnabled = true;
    /**
     * EventDomain.trimMemCache splits this limit: two thirds for its memory queue and the rest for
     * its storage-backed queue, e.g. 300 gives 200 and 100.
     */
    private int memCacheLimit = 300;
    /**
     * Budget in characters, not bytes: EventDomain.collectFromQueue adds each event string's
     * length plus one per item.
     */
    private int flushBulkSize = 20480;
    /**
     * Caps the computed flush delay in EventDomain.computeFlushInterval, unless the base interval
     * for the type is larger, in which case that base becomes the cap.
     */
    private int maxFlushInterval = 30000;
    /* 是否对上传内容加密 0=不加密, 1=失败后降级, 2=只加密*/
    private int encryptLevel = ENCRYPT_NONE;
    /**
     * Keys are String.valueOf(type) and values are intervals in milliseconds; null means every
     * type uses the default.
     */
    private Bundle flushInterval;
    /**
     * When set, EventDomain drops incoming logs, empties its queues and deletes the domain's
     * stored rows.
     */
    private boolean isDeprecated;
    /**
     * Not written to the Parcel; its presence also makes EventDomain track log importance when
     * scheduling.
     */
    private FlushIntervalControl customFlushIntervalControl;
    /**
     * When non-empty, EventDomain uses this as the host instead of the domain name; the scheme
     * still follows httpsEnabled.
     */
    private String redirectUrl;

    public EventDomainConfig() {
    }

    /**
     * Reads must match writeToParcel field for field; reordering either side shifts every later
     * value.
     */
    protected EventDomainConfig(Parcel in) {
        gzipEnabled = in.readByte() != 0;
        httpsEnabled = in.readByte() != 0;
        memCacheLimit = in.readInt();
        flushBulkSize = in.readInt();
        flushInterval = in.readBundle();
        maxFlushInterval = in.readInt();
        isDeprecated = in.readByte() != 0;
        redirectUrl = in.readString();
        encryptLevel = in.readInt();
    }

    public static final Creator<EventDomainConfig> CREATOR = new Creator<EventDomainConfig>() {
        @Override
        public EventDomainConfig createFromParcel(Parcel in) {
            return new EventDomainConfig(in);
        }

        @Override
        public EventDomainConfig[] newArray(int size) {
            return new EventDomainConfig[size];
        }
    };

    public FlushIntervalControl getCustomFlushIntervalControl() {
        return customFlushIntervalControl;
    }

    public void setCustomFlushIntervalControl(FlushIntervalControl customFlushIntervalControl) {
        this.customFlushIntervalControl = customFlushIntervalControl;
    }

    public boolean isGzipEnabled() {
        return gzipEnabled;
    }

    public void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public int getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(int encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public void setMemCacheLimit(int memCacheLimit) {
        this.memCacheLimit = memCacheLimit;
    }

    public int getMemCacheLimit() {
        return memCacheLimit;
    }

    public void setFlushBulkSize(int flushBulkSize) {
        this.flushBulkSize = flushBulkSize;
    }

    public int getFlushBulkSize() {
        return flushBulkSize;
    }

    public void setFlushInterval(Bundle flushInterval) {
        this.flushInterval = flushInterval;
    }

    /**
     * With a Bundle holding "2" mapped to 5000, getFlushInterval(2) returns 5000 and
     * getFlushInterval(3) returns 1000.
     */
    public int getFlushInterval(int type) {
        if (flushInterval != null && flushInterval.containsKey(String.valueOf(type))) {
            return flushInterval.getInt(String.valueOf(type));
        } else {
            return getDefaultFlushInterval(type);
        }
    }

    /**
     * The type is ignored here, so every type gets 1000 ms.
     */
    public int getDefaultFlushInterval(int type) {
        return DEFAULT_FLUSH_INTERVAL;
    }

    public void setMaxFlushInterval(int maxFlushInterval) {
        this.maxFlushInterval = maxFlushInterval;
    }

    public int getMaxFlushInterval() {
        return maxFlushInterval;
    }

    public void setDeprecated(boolean deprecated) {
        isDeprecated = deprecated;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public String toString() {
        // Used in ConfigManager's log lines; encryptLevel and the custom control are not part of
        // the text.
        return "EventDomainConfig{" +
            "gzipEnabled=" + gzipEnabled +
            ", httpsEnabled=" + httpsEnabled +
            ", memCacheLimit=" + memCacheLimit +
            ", flushBulkSize=" + flushBulkSize +
            ", flushInterval=" + flushInterval +
            ", maxFlushInterval=" + maxFlushInterval +
            ", isDeprecated=" + isDeprecated +
            ", redirectUrl='" + redirectUrl + '\'' +
            '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Booleans go out as single bytes, read back as nonzero-means-true.
        parcel.writeByte((byte) (gzipEnabled ? 1 : 0));
        parcel.writeByte((byte) (httpsEnabled ? 1 : 0));
        parcel.writeInt(memCacheLimit);
        parcel.writeInt(flushBulkSize);
        parcel.writeBundle(flushInterval);
        parcel.writeInt(maxFlushInterval);
        parcel.writeByte((byte) (isDeprecated ? 1 : 0));
        parcel.writeString(redirectUrl);
        parcel.writeInt(encryptLevel);
    }

    /**
     * In EventDomain.computeFlushInterval, getInterval replaces the configured interval when it
     * returns zero or more, isAggressive picks the steeper debug back-off, and getMaxInterval can
     * raise the cap only in that aggressive branch.
     */
    public interface FlushIntervalControl {
        boolean isAggressive();

        int getInterval(int type, int importance);

        int getMaxInterval(int type, int importance);
    }
}
