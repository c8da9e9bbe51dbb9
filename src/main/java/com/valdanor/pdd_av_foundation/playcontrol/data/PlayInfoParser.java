/*
 * Turns the JSON in a PlayInfo's remotePlayInfo into codec flags and stream lists, using one key
 * set for on-demand payloads (parseVodPlayInfo) and another for live payloads (parseLivePlayInfo).
 * Results stay in fields that the getters read after a parse. A new parse overwrites them, but
 * fields the on-demand path never touches (RTC lists, selectType, netStatus, rtcPlay) keep their
 * earlier values. JSON errors are caught, never thrown to the caller, and each problem goes
 * through reportError under the single options key json_parse_error. Flags read at construction
 * decide whether recommend info is kept, whether live gear names are read and checked, and whether
 * on-demand streams carry info hash, file size and piece length.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.text.TextUtils;

import com.media.tronplayer.TronNapApi;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfoParser {

    private boolean h265, softH265, rtcPlay;
    private List<BitStream> videos, h265Videos, h264RtcList, h265RtcList;
    private int selectType;
    /**
     * Stays -1 until a live payload carries "net".
     */
    private int netStatus = -1;
    private String showId, recommendInfo;
    private Map<String, String> options;
    /**
     * gearMissed becomes true at the first failed gear check, and nothing here sets it back.
     */
    private boolean gearMissed, transCodeEnabled;
    /**
     * Public and assignable. recommendEnabled is read in parseVodPlayInfo and tronNapLoaded in
     * parseBitStreams, so a change made before a parse applies to that parse.
     */
    public boolean recommendEnabled, tronNapLoaded;

    public PlayInfoParser(Map<String, String> options) {
        // All four lists start empty, so the getters return non-null lists even before any parse.
        this.videos = new ArrayList<>();
        this.h265Videos = new ArrayList<>();
        this.h264RtcList = new ArrayList<>();
        this.h265RtcList = new ArrayList<>();
        transCodeEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_select_gear_0673", false);
        this.options = options;
        this.recommendEnabled = InnerPlayerGreyUtil.isAB("ab_player_use_recommend_info_6630", false);
        this.tronNapLoaded = TronNapApi.isTronNapLoaded();
    }

    private List<BitStream> parseUrlList(String urlList) throws JSONException {
        // An empty or missing string gives an empty list. Text that is not a JSON array throws
        // JSONException up to the parse method, which catches and reports it.
        if (!TextUtils.isEmpty(urlList)) {
            return parseBitStreams(new JSONArray(urlList));
        }
        return new ArrayList<>();
    }

    /**
     * getString turns each array element into text, which is then parsed again as an object.
     * Entries with no "url" are skipped, and missing numbers become 0. A JSONException on any
     * element ends the loop but keeps the streams already built, and reports serialization_failed.
     * For [good, broken, good] the result is one stream.
     */
    private List<BitStream> parseBitStreams(JSONArray urls) {
        List<BitStream> version = new ArrayList<>();
        if (urls != null) {
            try {
                for (int i = 0; i < urls.length(); i++) {
                    JSONObject urlInfo = new JSONObject(urls.getString(i));
                    String playUrl = urlInfo.optString("url");
                    if (!TextUtils.isEmpty(playUrl)) {
                        boolean isDefault = urlInfo.optBoolean("is_default");
                        int width = urlInfo.optInt("width");
                        int height = urlInfo.optInt("height");
                        String spsPps = urlInfo.optString("sps");
                        int bitrate = urlInfo.optInt("bitrate");
                        String hostList = urlInfo.optString("host_list");
                        BitStream.Builder builder = new BitStream.Builder()
                                .setPlayUrl(playUrl)
                                .setDefaultStream(isDefault)
                                .setWidth(width)
                                .setHeight(height)
                                .setSpsPps(spsPps)
                                .setBitRate(bitrate)
                                .setHostList(hostList);
                        if (tronNapLoaded) {
                            // These values are read only when TronNap is loaded; otherwise the
                            // builder never receives them.
                            String infoHash = urlInfo.optString("info_hash");
                            int pieceLen = urlInfo.optInt("piece_len", 0);
                            // optLong reads file_size as a long, so sizes above Integer.MAX_VALUE
                            // are kept.
                            long fileSize = urlInfo.optLong("file_size", 0);
                            builder.setInfoHash(infoHash)
                                   .setFileSize(fileSize)
                                   .setPieceLen(pieceLen);
                        }
                        version.add(builder.build());
                    }
                }
            } catch (JSONException e) {
                PlayerLogger.e("PlayInfoJsonParser", "", e.getMessage());
                reportError("serialization_failed");
            }
        }
        return version;
    }

    private void reportError(String error) {
        // Stores "invalid_json_" plus the reason, so reportError("nil") stores invalid_json_nil.
        NullSafeOps.safeMapPut(options, "json_parse_error", "invalid_json_" + error);
    }

    private List<BitStream> parseLiveUrlList(String urlList) throws JSONException {
        if (!TextUtils.isEmpty(urlList)) {
            return parseLiveBitStreams(new JSONArray(urlList));
        }
        return new ArrayList<>();
    }

    private void fillMissingGears() {
        // Each pair is checked on its own, so both the regular and the RTC pair can report.
        fillGears(h265Videos, videos);
        fillGears(h265RtcList, h264RtcList);
    }

    // Reports the first gear of gearFrom that has no stream with the same gear in gearSource
    private void fillGears(List<BitStream> gearFrom, List<BitStream> gearSource) {
        if ((gearFrom != null) && (NullSafeOps.safeListSize(gearFrom) > 0)) {
            if (gearSource == null) {
                gearSource = new ArrayList<>();
            }
            // Streams with an empty gear are ignored. A null gearSource is replaced by an empty
            // list, so any named gear then counts as missing. The break means at most one report
            // per pair.
            Iterator iterator = NullSafeOps.safeIterator(gearFrom);
            while (iterator.hasNext()) {
                BitStream stream = (BitStream) iterator.next();
                String gear = stream.getGear();
                if (!TextUtils.isEmpty(gear)) {
                    if(!containsGear(gear, gearSource)) {
                        gearMissed = true;
                        reportError("gear_miss");
                        break;
                    }
                }
            }
        }
    }

    private boolean containsGear(String gear, List<BitStream> gearSource) {
        // Linear search using TextUtils.equals, so a null gear matches a stream whose gear is
        // null.
        Iterator iterator = NullSafeOps.safeIterator(gearSource);
        while (iterator.hasNext()) {
            BitStream stream = (BitStream) iterator.next();
            if (TextUtils.equals(gear, stream.getGear())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same shape as parseBitStreams but with camelCase keys (playUrl, spsPps). A stream is default
     * only when "resolution" is exactly "default". The gear is transCodeDesc when transCodeEnabled
     * is on, otherwise null. No host list or TronNap fields are read.
     */
    private List<BitStream> parseLiveBitStreams(JSONArray urls) {
        List<BitStream> version = new ArrayList<>();
        if (urls != null) {
            try {
                for (int i = 0; i < urls.length(); i++) {
                    JSONObject urlInfo = new JSONObject(urls.getString(i));
                    String playUrl = urlInfo.optString("playUrl");
                    if (!TextUtils.isEmpty(playUrl)) {
                        boolean isDefault = urlInfo.has("resolution") && NullSafeOps.safeStringEquals(urlInfo.optString("resolution"), "default");
                        int width = urlInfo.optInt("width");
                        int height = urlInfo.optInt("height");
                        String spsPps = urlInfo.optString("spsPps");
                        int bitrate = urlInfo.optInt("bitrate");
                        String transCodeDesc = transCodeEnabled ? urlInfo.optString("transCodeDesc") : null;
                        BitStream bitStream = new BitStream.Builder()
                                .setPlayUrl(playUrl)
                                .setDefaultStream(isDefault)
                                .setGear(transCodeDesc)
                                .setWidth(width)
                                .setHeight(height)
                                .setSpsPps(spsPps)
                                .setBitRate(bitrate)
                                .build();
                        version.add(bitStream);
                    }
                }
            } catch (JSONException e) {
                if (e.getMessage() != null) {
                    PlayerLogger.e("PlayInfoJsonParser", "", e.getMessage());
                }
                reportError("serialization_failed");
            }
        }
        return version;
    }

    public boolean parseVodPlayInfo(PlayInfo request) {
        // Returns true when videos or h265Videos holds at least one stream after parsing. A
        // missing if_h265 or if_soft_h265 is reported, but parsing carries on with false. A null
        // or empty payload reports nil and returns false without touching any field.
        boolean tag = false;
        if (request.getRemotePlayInfo() != null && !TextUtils.isEmpty(request.getRemotePlayInfo())) {
            try {
                PlayerLogger.i("PlayInfoJsonParser", "", "begin parse json");
                JSONObject jsonObject = new JSONObject(request.getRemotePlayInfo());
                if (!jsonObject.has("if_h265")) {
                    reportError("if_h265");
                }
                if (!jsonObject.has("if_soft_h265")) {
                    reportError("if_soft_h265");
                }
                this.h265 = jsonObject.optBoolean("if_h265");
                this.softH265 = jsonObject.optBoolean("if_soft_h265");
                // optString with a null fallback gives null when the key is absent. When
                // recommendEnabled is off, the result is null whatever the payload holds.
                this.recommendInfo = recommendEnabled ? jsonObject.optString("recommend_info", null) : null;
                String videoUrlInfoJson = jsonObject.optString("video_url_info");
                // If video_url_info is absent, both lists keep their previous contents. On a fresh
                // parser those are the empty lists from the constructor, so the result is false
                // with null_url_list. videos is assigned before h265Videos, so if the second parse
                // throws, the first list is already replaced.
                if (!TextUtils.isEmpty(videoUrlInfoJson)) {
                    JSONObject videoUrlInfo = new JSONObject(videoUrlInfoJson);
                    this.videos = parseUrlList(videoUrlInfo.optString("videos"));
                    this.h265Videos = parseUrlList(videoUrlInfo.optString("h265_videos"));
                }
                tag = NullSafeOps.safeListSize(videos) > 0 || NullSafeOps.safeListSize(h265Videos) > 0;
                if (tag) {
                    this.showId = request.getShowId();
                    PlayerLogger.i("PlayInfoJsonParser", "", "parse json success");
                } else {
                    reportError("null_url_list");
                }
            } catch (JSONException e) {
                PlayerLogger.e("PlayInfoJsonParser", "", e.getMessage());
                reportError("serialization_failed");
            }
        } else {
            reportError("nil");
        }
        return tag;
    }

    public List<BitStream> getVideos() {
        return videos;
    }

    public List<BitStream> getH265Videos() {
        return h265Videos;
    }

    public boolean isH265() {
        return h265;
    }

    public boolean isSoftH265() {
        return softH265;
    }

    public String getRecommendInfo() {
        return recommendInfo;
    }
	
    public boolean parseLivePlayInfo(PlayInfo request) {
        // Returns true when any of the four lists holds a stream. Missing flags are reported but
        // read as false or 0. netStatus changes only when "net" is present. A null or empty
        // payload reports nil and returns false.
        boolean tag = false;
        if (request.getRemotePlayInfo() != null && !TextUtils.isEmpty(request.getRemotePlayInfo())) {
            try {
                PlayerLogger.i("PlayInfoJsonParser", "", "begin parse live json");
                JSONObject jsonObject = new JSONObject(request.getRemotePlayInfo());
                if (!jsonObject.has("ifH265")) {
                    reportError("if_h265");
                }
                if (!jsonObject.has("ifSoftH265")) {
                    reportError("if_soft_h265");
                }
                if (!jsonObject.has("selectType")) {
                    reportError("select_type");
                }
                if (!jsonObject.has("rtcPlay")) {
                    reportError("rtc_play");
                }
                if (!jsonObject.has("net")) {
                    reportError("net");
                } else {
                    this.netStatus = jsonObject.optInt("net");
                }
                this.h265 = jsonObject.optBoolean("ifH265");
                this.softH265 = jsonObject.optBoolean("ifSoftH265");
                this.rtcPlay = jsonObject.optBoolean("rtcPlay");
                this.selectType = jsonObject.optInt("selectType");
                // A missing key gives "" and so an empty list, which replaces whatever the field
                // held before.
                this.videos = parseLiveUrlList(jsonObject.optString("playUrlList"));
                this.h265Videos = parseLiveUrlList(jsonObject.optString("h265UrlList"));
                this.h264RtcList = parseLiveUrlList(jsonObject.optString("h264RtcList"));
                this.h265RtcList = parseLiveUrlList(jsonObject.optString("h265RtcList"));
                tag = NullSafeOps.safeListSize(videos) > 0 || NullSafeOps.safeListSize(h265Videos) > 0 || NullSafeOps.safeListSize(h264RtcList) > 0 || NullSafeOps.safeListSize(h265RtcList) > 0;
                if (tag) {
                    this.showId = request.getShowId();
                    PlayerLogger.i("PlayInfoJsonParser", "", "parse json success");
                } else {
                    reportError("null_url_list");
                }
            } catch (JSONException e) {
                if (e.getMessage() != null) {
                    PlayerLogger.e("PlayInfoJsonParser", "", e.getMessage());
                }
                reportError("serialization_failed");
            }
        } else {
            reportError("nil");
        }
        // The gear check runs whenever transCodeEnabled is on, even after a failed or empty parse,
        // against whatever lists the fields then hold.
        if (transCodeEnabled) {
            fillMissingGears();
        }
        return tag;
    }

    public boolean isRtcPlay() {
        return rtcPlay;
    }

    public int getSelectType() {
        return selectType;
    }

    public List<BitStream> getH264RtcList() {
        return h264RtcList;
    }

    public List<BitStream> getH265RtcList() {
        return h265RtcList;
    }

    public String getPlayUrl() {
        // Returns the show id saved by the most recent successful parse; it is null if no parse
        // has yet succeeded.
        return showId;
    }

    public int getNetStatus() {
        // -1 until a live payload has carried "net"; after that it holds the last value read.
        return netStatus;
    }
}
