/*
 * Parses a multi-bitrate JSON manifest into lookups between bitrate and URL and chooses one
 * representation that the MediaSource getters describe. Parsing runs in the constructor and again
 * from refreshLasIpAddr, each time from the stored JSON and requested bitrate. Legal
 * representations may have their URL swapped for an IP-direct one. The chosen representation and
 * its start direction depend on both the requested bitrate and the entry marked as default.
 */
package com.valdanor.pdd_av_fundation.pddplayer.source;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.log.PddLogger;
import com.valdanor.pdd_av_foundation.common.ConfigManager;
import com.valdanor.pdd_av_fundation.pddplayer.extension.PlayerHost;
import com.valdanor.pdd_av_fundation.pddplayer.extension.PlayerHostConfigManager;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.las.LasMPDEntity;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.las.LasRepresentation;
import com.valdanor.pinduoduo.basekit.util.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Las 多码率资源
 */
public class LasSource extends MediaSource {

    private static final String TAG = "LasSource";

    private boolean mIsUseLasHttpIP = ConfigManager.getInstance().isAbEnabled("ab_player_las_http_ip_5290", true);

    /**
     * Ascending bitrates taken from the TreeMap keys; stays null if the JSON is empty or parsing
     * fails before it is set.
     */
    private int[] bitrates;

    private final String mMpdJson;

    /**
     * Both maps are sorted TreeMaps; a repeated bitrate or URL keeps the later representation's
     * value.
     */
    private Map<Integer, String> bitrate2UrlMap = new TreeMap<>();

    private Map<String, Integer> url2BitrateMap = new TreeMap<>();

    private LasRepresentation defaultRepresentation;

    private int lasStartDir = LasStartDir.NO_DIR;

    /**
     * Requested bitrate; 0 means no target, so only the default-selected entry decides the choice.
     */
    private final int mBitrate;

    public LasSource(String mpdJson, int bitrate) {
        mMpdJson = mpdJson;
        mBitrate = bitrate;
        setLasManifest(mpdJson, bitrate);
    }

    /**
     * Clears both maps and the chosen representation first, so a re-parse never mixes old and new
     * entries.
     */
    private void setLasManifest(String mpdJson, int bitrate) {
        bitrate2UrlMap.clear();
        url2BitrateMap.clear();
        defaultRepresentation = null;
        if (!TextUtils.isEmpty(mpdJson)) {
            boolean hasTarget = false;
            if (bitrate != 0) {
                hasTarget = true;
            }
            try {
                LasMPDEntity mediaMPDEntity = JsonUtil.fromJson(mpdJson, LasMPDEntity.class);
                List<LasRepresentation> outerMediaRepresentationEntityList = mediaMPDEntity.getFirstAdaptationSet().getRepresentation();
                int defaultMaxBitrate = 0 ;
                for (LasRepresentation outerMediaRepresentationEntity : outerMediaRepresentationEntityList) {
                    if (outerMediaRepresentationEntity.isLegal()) {
                        // The URL from the manifest is saved before any IP-direct swap, so
                        // getOriginUrl still returns it afterwards.
                        outerMediaRepresentationEntity.setOriginUrl(outerMediaRepresentationEntity.getUrl());
                        if (mIsUseLasHttpIP) {
                            PlayerHost playerHost = PlayerHostConfigManager.getInstance().getIpDirectUrl(outerMediaRepresentationEntity.getUrl());
                            if (playerHost != null && !TextUtils.isEmpty(playerHost.url)) {
                                outerMediaRepresentationEntity.setUrl(playerHost.url);
                                outerMediaRepresentationEntity.setIpAddr(playerHost.ip);
                                outerMediaRepresentationEntity.setHostType(playerHost.type);
                                outerMediaRepresentationEntity.setHttpDnsResp(playerHost.httpDNSResp);
                                outerMediaRepresentationEntity.setIpFamily(playerHost.ip_family);
                            }
                        }
                        // Maps are filled after the swap, so lookups use the IP-direct URL when
                        // one was applied.
                        bitrate2UrlMap.put(outerMediaRepresentationEntity.getMaxBitrate(), outerMediaRepresentationEntity.getUrl());
                        url2BitrateMap.put(outerMediaRepresentationEntity.getUrl(), outerMediaRepresentationEntity.getMaxBitrate());
                        // Without a target, each default-selected entry replaces the choice, so
                        // the last one wins. With a target, the first one fills an empty choice
                        // and a bitrate match below overrides it.
                        if (outerMediaRepresentationEntity.isDefaultSelected()) {
                            defaultMaxBitrate = (int) outerMediaRepresentationEntity.getMaxBitrate();
                            if(defaultRepresentation == null || !hasTarget){
                                defaultRepresentation = outerMediaRepresentationEntity;
                            }
                        }
                        if(hasTarget && outerMediaRepresentationEntity.getMaxBitrate() == bitrate){
                            defaultRepresentation = outerMediaRepresentationEntity;
                        }
                    }
                }
                bitrates = new int[bitrate2UrlMap.size()];
                int i = 0;
                for (int key : bitrate2UrlMap.keySet()) {
                    bitrates[i++] = key;
                }
                if (defaultRepresentation != null) {
                    // Compares the chosen bitrate with the last default-selected one. Example:
                    // target 1500, default 1000, chosen 1500 gives UP_DIR; a target absent from
                    // the manifest leaves the default chosen and gives DEFAULT_DIR.
                    if (hasTarget && defaultMaxBitrate != 0) {
                        if (defaultRepresentation.getMaxBitrate() == defaultMaxBitrate) {
                            lasStartDir = LasStartDir.DEFAULT_DIR;
                        } else if (defaultRepresentation.getMaxBitrate() > defaultMaxBitrate) {
                            lasStartDir = LasStartDir.UP_DIR;
                        } else if (defaultRepresentation.getMaxBitrate() < defaultMaxBitrate) {
                            lasStartDir = LasStartDir.DOWN_DIR;
                        }
                    }
                    PddLogger.info(TAG, "default is " + defaultRepresentation.toString());
                }

            } catch (Exception e) {
                PddLogger.error(TAG, "mpd parse failed " + mpdJson + " exception is " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Re-runs the whole parse so IP-direct URLs are looked up again for every representation.
     */
    @Override
    public void refreshLasIpAddr() {
        setLasManifest(mMpdJson,mBitrate);
    }

    public int[] getBitrates() {
        return bitrates;
    }

    public Integer getBitrateByUrl(String url) {
        return url2BitrateMap.get(url);
    }

    public String getUrlByBitrate(int bitrate) {
        return bitrate2UrlMap.get(bitrate);
    }

    /**
     * Each getter falls back to 0, an empty string or false when no representation was chosen.
     */
    public int getDefaultBitrate() {
        return defaultRepresentation != null ? (int) defaultRepresentation.getMaxBitrate() : 0;
    }

    @Override
    public int getHttpDNSResp() {
        return defaultRepresentation != null ? (int) defaultRepresentation.getHttpDNSResp() : 0;
    }

    @Override
    public String getOriginUrl() {
        return defaultRepresentation != null ? defaultRepresentation.getOriginUrl() : "";
    }

    @Override
    public String getUrl() {
        return defaultRepresentation != null ? defaultRepresentation.getUrl() : "";
    }

    @Override
    public String getIpAddr() {
        return defaultRepresentation != null ? defaultRepresentation.getIpAddr() : "";
    }

    @Override
    public int getHostType() {
        return defaultRepresentation != null ? defaultRepresentation.getHostType() : 0;
    }

    @Override
    public int getIpFamily() {
        return defaultRepresentation != null ? defaultRepresentation.getIpFamily() : 0;
    }

    public int getLasStartDir() {
        return lasStartDir;
    }

    @Override
    public String getSpsPps() {
        return defaultRepresentation != null ? defaultRepresentation.getSpsPps() : "";
    }

    @Override
    public boolean getIsH265() {
        // True only when the chosen representation's codec string equals h265 exactly.
        return defaultRepresentation != null ? "h265".equals(defaultRepresentation.getCodec()) : false;
    }

    public interface LasStartDir {
        int NO_DIR = 0;
        int DEFAULT_DIR = 1;
        int DOWN_DIR = 2;
        int UP_DIR = 3;
    }


}
