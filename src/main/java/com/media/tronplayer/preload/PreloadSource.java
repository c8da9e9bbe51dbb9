/*
 * Describes one item to preload: either a url with bitrate, start offset and type, or a list of
 * StreamSource variants with scenario and selection codes, tagged with business ids. Every
 * constructor that takes a url stores it through setUrl, which rewrites it with
 * PlayerNetManager.checkChangeProtocol. Size, hash info, page origin and recommendation JSON are
 * filled later by setters, and two of those setters return this for chaining. Fields that a
 * constructor does not set keep Java defaults of null, 0 or false.
 */
package com.media.tronplayer.preload;

import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.PlayerFormatUtils;

import java.util.List;

public class PreloadSource {

    /**
     * Values for type. The only one this class picks by itself is HLS, in the four-argument
     * constructor.
     */
    static public interface Type {
        int UNKNOWN = -1;
        int VIDEO = 0;
        int LIVE = 1;
        int HLS = 2;
    }

    private List<StreamSource> mPreloadSources;

    private String url;
    private int bitrate;
    private int offset;
    private int type;
    private String businessId;
    private String subBusinessId;

    private int width;
    private int height;
    private String infoHash;
    private long fileSize;
    private int pieceLen;

    private String pageFrom;
    private String recommandJson;

    /**
     * Set only by the three-argument constructor; there are no setters for these two flags.
     */
    private boolean isPreloadEnd;
    private boolean isNeedPreload;
    private int playScenario;
    private int selectType;

    public PreloadSource(String url, int bitrate, int offset, int type) {
        setUrl(url);
        this.bitrate = bitrate;
        this.offset = offset;
        this.type = type;
        // Tests the raw url argument, not the converted field. An HLS url overrides the type the
        // caller passed, so for example VIDEO becomes HLS.
        if (PlayerFormatUtils.isHLS(url)) {
            this.type = Type.HLS;
        }
    }

    /**
     * Unlike the four-argument constructor, this one keeps the caller's type even when the url is
     * HLS.
     */
    public PreloadSource(String url, int bitrate, int offset, int type, String businessId, String subBusinessId) {
        setUrl(url);
        this.bitrate = bitrate;
        this.offset = offset;
        this.type = type;
        this.businessId = businessId;
        this.subBusinessId = subBusinessId;
    }

    /**
     * type is left at 0 here, which equals Type.VIDEO, not UNKNOWN.
     */
    public PreloadSource(String url, boolean isPreloadEnd, boolean isNeedPreload){
        setUrl(url);
        this.isPreloadEnd = isPreloadEnd;
        this.isNeedPreload = isNeedPreload;
    }

    /**
     * Takes no url, so url stays null. playTask is stored as playScenario and action as
     * selectType.
     */
    public PreloadSource(List<StreamSource> preloadSource, int type, int playTask, int action, String businessId, String subBusinessId) {
        this.type = type;
        this.playScenario = playTask;
        this.selectType = action;
        this.mPreloadSources = preloadSource;
        this.businessId = businessId;
        this.subBusinessId = subBusinessId;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getBusinessId() {
        return businessId;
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

    public String getPageFrom() {
        return pageFrom;
    }

    public int getPieceLen() {
        return pieceLen;
    }

    public int getPlayScenario() {
        return playScenario;
    }

    public List<StreamSource> getPreloadSources() {
        return mPreloadSources;
    }

    public String getRecommandJson() {
        return recommandJson;
    }

    public int getSelectType() {
        return selectType;
    }

    public String getSubBusinessId() {
        return subBusinessId;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Every url write, including those from the constructors, goes through checkChangeProtocol, so
     * getUrl may return something other than what was passed in.
     */
    public void setUrl(String url) {
        this.url = PlayerNetManager.getInstance().checkChangeProtocol(url);
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Returns this so it can be chained with onRecommendInfo right after construction.
     */
    public PreloadSource pageFrom(String pageFrom) {
        this.pageFrom = pageFrom;
        return this;
    }

    public PreloadSource onRecommendInfo(String recommandJson) {
        this.recommandJson = recommandJson;
        return this;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Hash, total size and piece length are always set together; StreamSource carries the same
     * three values.
     */
    public void setShawInfo(String infoHash, long fileSize, int pieceLen) {
        this.infoHash = infoHash;
        this.fileSize = fileSize;
        this.pieceLen = pieceLen;
    }

    public boolean isPreloadEnd() {
        return isPreloadEnd;
    }

    public boolean isNeedPreload() {
        return isNeedPreload;
    }
}
