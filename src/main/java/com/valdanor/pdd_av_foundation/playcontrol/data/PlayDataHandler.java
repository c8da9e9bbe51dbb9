/*
 * Decides which stream URL a live or on-demand player starts with, and which protocol and codec it
 * uses. The constructors parse the model's remote play info, reusing a parser from a five-entry
 * static cache when that parser's play URL equals the model's show id, and rebuild the PlayInfo
 * with the parsed stream lists and codec flags. The RTC and H.265 flags and the default bit
 * streams are then derived from device capability, AB switches and config. start() picks a URL in
 * the order default URL, RTC H.265, RTC H.264, H.265, H.264, clearing the flags of each tier that
 * yields no stream, then reports protocol, business info and any codec degrade to the
 * PlayControlState. The getters read this instance state afterwards, and fallbackFromRtc reruns
 * start() with RTC turned off.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.text.TextUtils;
import android.util.LruCache;

import com.media.tronplayer.TronRtcLivePlay;
import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.degrade.PlayerDegradeManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.preload.PreloadManager;
import com.valdanor.pdd_av_foundation.playcontrol.manager.PreloaderApi;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControlState;
import com.valdanor.pdd_av_foundation.playcontrol.utils.BusinessInfoUtils;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerUrlUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * url {@link #selectPlayUrl(boolean, boolean)}
 * {@link #initStreamDefaults()}
 * {@link #pickGearBitStream} {@link #pickCandidateStream}
 * 播放器状态 {@link #updatePlayerState()}
 * RTC降级 {@link #fallbackFromRtc(boolean)}
 */
public class PlayDataHandler {

    private static final String TAG = "PlayDataHandler";
    /**
     * Shared by every handler and keyed by the model's remote play info string. Only parsers that
     * parsed successfully are stored, and the least recently used entry is evicted once a sixth
     * key is added.
     */
    private static final LruCache<String, PlayInfoParser> playInfoCache = new LruCache(5);

    /**
     * Maps a room id to a gear name. It is read only under a lock on the map itself, and a hit
     * turns on gear-based picking for standard play types.
     */
    private static final Map<String, String> softDecodeConfigs = new HashMap();

    /**
     * A room whose key has no entry here counts as allowed by isSourceAllowed. Reads synchronize
     * on the map.
     */
    private static final Map<String, Boolean> sourceFlags = new HashMap<>();

    /**
     * The identity hash of this instance, so that log lines from several handlers can be told
     * apart.
     */
    private final String logTag = "" + NullSafeOps.safeObjectHashCode(this);
    private PlayControlState playerCallback;
    private PlayInfo playModel;
    private boolean collectStats;

    private BitStream pickedBitStream;
    private List<BitStream> candidateBitStreams;
    private PlayInfoParser parser;

    private boolean playInfoParsed = false;
    /**
     * The live-parser fallback marker is written here. The map is returned as is by getFloatStats
     * and emptied by clearStats.
     */
    private Map<String, Float> floatStats = new HashMap<>();
    /**
     * The parser writes into this map because the constructors build it with this map. After a
     * cache hit, however, parser is a shared instance that was built by whichever handler first
     * parsed that play info.
     */
    private Map<String, String> stringStats = new HashMap<>();
    private Map<String, Float> pickedFloatStats = new HashMap<>();
    private Map<String, String> pickedStringStats = new HashMap<>();

    private PlayerVideoLevelPicker playerVideoLevelPicker;
    private boolean speedEvaluatorVideo = false;
    private boolean speedEvaluatorRtc = false;

    private String forbidSoftDecodeHevc;
    private String forbidSoftDecodeAvc;

    /**
     * Read once per instance. Together with a non-empty pickedGearName, it routes picking through
     * BitStreamSelector.pickStreamByGear.
     */
    private boolean gearSelectEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_select_gear_0673", false);
    /**
     * Read once, when the class is loaded, and shared by all instances.
     */
    public static boolean useRemotePlayInfo = InnerPlayerGreyUtil.isAB("ab_use_remote_playinfo_6100", false);

    private String pickedGearName;

    /**
     * The default streams are chosen in initStreamDefaults by url index, by the default rule, or
     * by minimum resolution for small windows. selectPlayUrl uses a default only when its play URL
     * is non-empty.
     */
    private BitStream defaultH264RtcBitStream;
    private BitStream defaultH265RtcBitStream;
    private BitStream defaultH264PlayBitStream;
    private BitStream defaultH265PlayBitStream;
    /**
     * Taken from the model's trace id. When it is non-empty, selectPlayUrl plays it directly and
     * skips every other tier.
     */
    private String defaultPlayUrl;

    /**
     * These flags start as the capability-checked wishes from initStreamDefaults. selectPlayUrl
     * may later clear them, so the getters report what was actually chosen.
     */
    private boolean rtcEnabled;
    private boolean rtcApiSupported;
    private boolean useRtcHwH265;
    private boolean useRtcSwH265;
    private boolean usePlayHwH265;
    private boolean usePlaySwH265;
    private boolean useSoftDecodeAvc;

    /**
     * This is the full path: parse, derive defaults, set up the speed evaluators, then run
     * start(). A null model only logs an error, and leaves every flag false and every stream null.
     */
    public PlayDataHandler(PlayInfo model, PlayControlState controlState, boolean collectStats) {
        this.playerCallback = controlState;
        this.playModel = model;
        this.collectStats = collectStats;
        // The parser must exist before initialize runs, because parsePlayInfo reads it and may
        // replace it with a cached parser.
        this.parser = new PlayInfoParser(stringStats);
        loadSoftDecodeConfig();
        initialize();
    }

    public PlayDataHandler(PlayInfo model) {
        // Delegates with collectStats false. That branch sets up defaults and evaluators but never
        // calls start(), so no protocol or URL is reported until selectPlayUrl is called by the
        // owner.
        this(model, false);
    }

    /**
     * Here collectStats only chooses between parsing alone and full default setup. The
     * collectStats field and playerCallback stay unset, so no stats are collected; start() runs
     * only through fallbackFromRtc.
     */
    public PlayDataHandler(PlayInfo model, boolean collectStats) {
        this.playModel = model;
        this.parser = new PlayInfoParser(stringStats);
        loadSoftDecodeConfig();
        // When true, only the model is rebuilt. The RTC and codec flags, the default streams and
        // defaultPlayUrl all stay unset, so a later selectPlayUrl finds no tier and returns false.
        if (collectStats) {
            parsePlayInfo();
        } else {
            initStreamDefaults();
            initSpeedEvaluators();
        }
    }

    /**
     * The null checks mean each config is fetched at most once per instance. A missing config
     * arrives as the empty default.
     */
    private void loadSoftDecodeConfig() {
        if (this.forbidSoftDecodeHevc == null) {
            this.forbidSoftDecodeHevc = ExpConfigShell.getInstance().getConfig("forbid_soft_decodec_hevc", "");
            PlayerLogger.i(TAG, logTag, "parseBanSoftDecodeConfig: " + this.forbidSoftDecodeHevc);
        }

        if (this.forbidSoftDecodeAvc == null) {
            this.forbidSoftDecodeAvc = ExpConfigShell.getInstance().getConfig("forbid_soft_decodec_avc", "");
            PlayerLogger.i(TAG, logTag, "parseBanSoftDecodeAvcConfig: " + this.forbidSoftDecodeAvc);
        }
    }

    /**
     * Type 1 is the evaluator for ordinary video and type 2 for RTC. Select type and bitrate level
     * fall back to 0 without a model. While a flag is false, pickCandidateStream refuses to pick
     * from lists of that kind.
     */
    private void initSpeedEvaluators() {
        playerVideoLevelPicker = new PlayerVideoLevelPicker();

        int selectType = playModel != null ? playModel.getSelectType() : 0;
        int bitrateLevel = playModel != null ? playModel.getBitrateLevel() : 0;
        speedEvaluatorVideo = PlayerNetManager.getInstance().speedEvaluatorEnabled(1, selectType, bitrateLevel);
        speedEvaluatorRtc = PlayerNetManager.getInstance().speedEvaluatorEnabled(2, selectType, bitrateLevel);
    }

    private void initialize() {
        // Without a model there is nothing to parse or choose, so start() is never reached and the
        // callback receives nothing.
        if (playModel == null) {
            PlayerLogger.e(TAG, logTag, "model is null");
            return;
        }

        initStreamDefaults();
        initSpeedEvaluators();
        start();
    }

    /**
     * Rebuilds playModel from the parser's results whenever parsing or the cache succeeds.
     * Otherwise the model is left untouched and only a failure is logged.
     */
    private void parsePlayInfo() {
        if (playModel == null) {
            return;
        }

        // The gear name is looked up only for standard play types that have a room id. When it is
        // absent, pickGearBitStream falls back to the speed-based picker.
        if (gearSelectEnabled && isStandardPlayType(playModel.getSelectType()) && !TextUtils.isEmpty(playModel.getRoomId())) {
            pickedGearName = PlayDataHandler.getSoftDecodeConfig(playModel.getRoomId());
        }

        boolean isStandardPlayType = isStandardPlayType(playModel.getSelectType());
        // Standard types go to the live parser, with the on-demand parser as a fallback, while
        // other types use the on-demand parser only.
        applyCachedPlayInfo(isStandardPlayType);

        if (playInfoParsed) {
            PlayerLogger.i(TAG, logTag, "parse json success");
            boolean isH265 = parser.isH265();
            boolean isSoftH265 = parser.isSoftH265();
            boolean isRtcPlay = parser.isRtcPlay();
            List<BitStream> h264Videos = parser.getVideos();
            List<BitStream> h265Videos = parser.getH265Videos();
            String recommendInfo = parser.getRecommendInfo();
            // Non-standard types receive only the codec flags, the stream lists and the recommend
            // info. They keep the model's own RTC flag and select type.
            if (!isStandardPlayType) {
                playModel = playModel.getBuilder()
                        .setUseHwH265(isH265)
                        .setUseSwH265(isSoftH265)
                        .setH264Urls(h264Videos)
                        .setH265Urls(h265Videos)
                        .setRecommendInfo(recommendInfo)
                        .build();
            } else {
                int selectType = parser.getSelectType();
                int netStatus = parser.getNetStatus();
                List<BitStream> h264Streams = parser.getH264RtcList();
                List<BitStream> h265Streams = parser.getH265RtcList();
                playModel = playModel.getBuilder()
                        .setUseRtc(isRtcPlay)
                        .setUseHwH265(isH265)
                        .setUseSwH265(isSoftH265)
                        .setSelectType(selectType)
                        .setH264Urls(h264Videos)
                        .setH265Urls(h265Videos)
                        .setH264RtcUrls(h264Streams)
                        .setH265RtcUrls(h265Streams)
                        .setRecommendInfo(recommendInfo)
                        .build();
                // A net status of -1 from the parser leaves the model's existing net status in
                // place.
                if (netStatus != -1) {
                    playModel = playModel.getBuilder()
                                        .setNetStatus(netStatus)
                                        .build();
                }
            }
        } else {
            PlayerLogger.i(TAG, logTag, "parse json fail");
        }
    }

    /**
     * 1. LruCache : key->remotePlayInfo  value-> PlayInfoParser实例
     * 2.首次缓存实例的key及value分别是PlayModel里的remotePlayInfo与解析好的PlayInfoParser实例，存入LruCache
     * 3.再次获取PlayInfoParser 存在两分情况：
     * 1）缓存的PlayInfoParser里包含ShowId及playUrl信息，是为了比对新旧PlayInfo数据是否一致，不一致就重新走解析
     * 流程并用新的PlayInfo数据的key及对应的PlayInfoParser实例
     * 刷新LruCache，反之则直接使用原有PlayInfoParser数据即可
     * 2）新PlayModel的ShowId及playUrl为空，那么就无法区分新旧PlayInfo数据，只能重新走解析流程并用新
     * 的PlayInfo数据的key及对应的PlayInfoParser实例
     * 刷新LruCache
     */
    private void applyCachedPlayInfo(boolean is) {
        // A null remote play info means nothing is parsed, so playInfoParsed stays false and
        // parsePlayInfo keeps the original model.
        if (playModel == null) {
            return;
        }
        if (playModel.getRemotePlayInfo() != null) {
            PlayInfoParser cache = playInfoCache.get(playModel.getRemotePlayInfo());
            if (cache != null) {
                // The cache is reused only when the cached parser's play URL and the model's show
                // id are both non-null and equal. Every other case re-parses and overwrites the
                // cache entry under the same key.
                if (cache.getPlayUrl() != null && playModel.getShowId() != null) {
                    if (TextUtils.equals(cache.getPlayUrl(), playModel.getShowId())) {
                        PlayerLogger.i(TAG, logTag, "playInfo use cache");
                        this.parser = cache;
                        playInfoParsed = true;
                    } else {
                        parseRemotePlayInfo(is);
                        if (playerCallback != null) {
                            // Marks on the controller that the cached data did not match this
                            // model's show id, before the matching cache key is logged.
                            playerCallback.setPlayInfoUnmatchedShowId(true);
                        }
                        for (String key : playInfoCache.snapshot().keySet()) {
                            if (playModel != null && TextUtils.equals(playModel.getRemotePlayInfo(), key)) {
                                PlayerLogger.i(TAG, logTag, "PlayModel.remotePlayInfo: " + playModel.getRemotePlayInfo() +
                                        "\nPlayModel.showId" + playModel.getShowId() +
                                        "\ncache.remotePlayInfo: " + key +
                                        "\ncache.showId" + cache.getPlayUrl());
                                break;
                            }
                        }
                    }
                } else {
                    parseRemotePlayInfo(is);
                }
            } else {
                parseRemotePlayInfo(is);
            }
        }
    }

    /**
     * Successful results are cached under the remote play info. A later handler with the same key
     * and a matching show id then skips parsing entirely.
     */
    private void parseRemotePlayInfo(boolean is) {
        doParse(is);
        if (playInfoParsed) {
            PlayInfoParser cache = this.parser;
            playInfoCache.put(playModel.getRemotePlayInfo(), cache);
        }
    }

    /**
     * For live data it tries the live parser first. On failure it retries as on-demand and records
     * live_parser_failed = 1.0 in floatStats, so a parse that finally succeeds still shows the
     * fallback.
     */
    private void doParse(boolean is) {
        PlayInfoParser parser = this.parser;
        PlayInfo model = this.playModel;
        playInfoParsed = is ? parser.parseLivePlayInfo(model) : parser.parseVodPlayInfo(model);
        if (is && !playInfoParsed) {
            playInfoParsed = parser.parseVodPlayInfo(playModel);
            NullSafeOps.safeMapPut(floatStats, "live_parser_failed", 1.0f);
        }
    }

    /**
     * This is a plain substring test against the config string. For business "a" and sub-business
     * "b", the entries "a.b", "a.*" or "*.*" each forbid soft HEVC decoding.
     */
    private boolean isSoftHevcForbidden() {
        boolean result = false;
        if (playModel != null && forbidSoftDecodeHevc != null) {
            if (forbidSoftDecodeHevc.contains(playModel.getBusinessId() + "." + playModel.getSubBusinessId()) ||
                forbidSoftDecodeHevc.contains(playModel.getBusinessId() + ".*") ||
                forbidSoftDecodeHevc.contains("*.*")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The same substring rules as isSoftHevcForbidden, applied to the AVC config.
     */
    private boolean isSoftAvcForbidden() {
        boolean result = false;
        if (playModel != null && forbidSoftDecodeAvc != null) {
            if (forbidSoftDecodeAvc.contains(playModel.getBusinessId() + "." + playModel.getSubBusinessId()) ||
                forbidSoftDecodeAvc.contains(playModel.getBusinessId() + ".*") ||
                forbidSoftDecodeAvc.contains("*.*")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Parsing must come first, because every flag and list below is read from the rebuilt model.
     */
    private void initStreamDefaults() {
        parsePlayInfo();
        if (playModel == null) {
            PlayerLogger.e(TAG, logTag, "model is null");
            return;
        }

        PlayerLogger.i(TAG, logTag, "originUseRtc = " + playModel.isUseRtc() + " originUseHwH265 = " + playModel.isUseHwH265()
                + " originUseSwH265 = " + playModel.isUseSwH265() + " originSmallWindow = " + playModel.isSmallWindow()
                + " forceNotUseHwH265 = " + playModel.isAutoPlay() + " forceNotUseSwH265 = " + playModel.isMuted());

        if (playModel.isUseRtc()) {
            // API support is checked only when the model asks for RTC. Otherwise rtcApiSupported
            // keeps its previous value, which is false on a new handler.
            rtcApiSupported = AVCommonShell.getInstance().isEnabledFor(TronRtcLivePlay.getApiLevel());
        }

        // RTC needs the request, API support, no ABR and no FLV fallback after an RTC error. The AB
        // switch can further disable it while the degrade manager reports RTC as degraded.
        rtcEnabled = playModel.isUseRtc() && rtcApiSupported && !playModel.isUseAbr() && !playModel.isUseFlv();
        if (InnerPlayerGreyUtil.isABWithMemCache("ab_rtc_degrade_flv_0698", false)) {
            rtcEnabled = rtcEnabled && !PlayerDegradeManager.getInstance().isRtcDegraded();
        }
        boolean isPlayerSupportHevc = PlayerCapability.isSupportHevc();
        boolean isPlayerSupportSoftHevc = PlayerCapability.isSupportSoftHevc();

        // Hardware H.265 needs the request, player HEVC support and a false isAutoPlay. It is
        // computed the same way for RTC and for ordinary play.
        useRtcHwH265 = playModel.isUseHwH265() && isPlayerSupportHevc && !playModel.isAutoPlay();
        usePlayHwH265 = playModel.isUseHwH265() && isPlayerSupportHevc && !playModel.isAutoPlay();
        // Soft H.265 is used when hardware was requested but is unsupported, or when soft decoding
        // was requested, provided soft HEVC is supported and isMuted is false. For example, a
        // hardware request on a device without HEVC but with soft HEVC gives hardware false and
        // soft true.
        useRtcSwH265 = ((playModel.isUseHwH265() && !isPlayerSupportHevc) || playModel.isUseSwH265()) && isPlayerSupportSoftHevc && !playModel.isMuted();
        usePlaySwH265 = ((playModel.isUseHwH265() && !isPlayerSupportHevc) || playModel.isUseSwH265()) && isPlayerSupportSoftHevc && !playModel.isMuted();
        useSoftDecodeAvc = playModel.isUseX();

        int index = playModel.getUrlIndex();
        // An explicit url index wins. Without one, full windows take each list's default stream
        // and small windows take its lowest resolution.
        if (index != -1) {
            defaultH264PlayBitStream = BitStreamSelector.getStreamById(playModel.getH264Urls(), index);
            defaultH265PlayBitStream = BitStreamSelector.getStreamById(playModel.getH265Urls(), index);
            defaultH264RtcBitStream = BitStreamSelector.getStreamById(playModel.getH264RtcUrls(), index);
            defaultH265RtcBitStream = BitStreamSelector.getStreamById(playModel.getH265RtcUrls(), index);
        } else if (!playModel.isSmallWindow()) {
            defaultH264PlayBitStream = BitStreamSelector.getDefaultStream(playModel.getH264Urls());
            defaultH265PlayBitStream = BitStreamSelector.getDefaultStream(playModel.getH265Urls());
            defaultH264RtcBitStream = BitStreamSelector.getDefaultStream(playModel.getH264RtcUrls());
            defaultH265RtcBitStream = BitStreamSelector.getDefaultStream(playModel.getH265RtcUrls());
        } else {
            PlayerLogger.i(TAG, logTag, "parse smallWindow data");
            defaultH264PlayBitStream = BitStreamSelector.getMinResolution(playModel.getH264Urls());
            defaultH265PlayBitStream = BitStreamSelector.getMinResolution(playModel.getH265Urls());
            defaultH264RtcBitStream = BitStreamSelector.getMinResolution(playModel.getH264RtcUrls());
            defaultH265RtcBitStream = BitStreamSelector.getMinResolution(playModel.getH265RtcUrls());
        }

        defaultPlayUrl = playModel.getTraceId();

        PlayerLogger.i(TAG, logTag, "mDefaultH264RtcBitStream = " + defaultH264RtcBitStream
                + " mDefaultH265RtcBitStream = " + defaultH265RtcBitStream
                + " mDefaultH264PlayBitStream = " + defaultH264PlayBitStream
                + " mDefaultH265PlayBitStream = " + defaultH265PlayBitStream
                + " mDefaultPlayUrl = " + defaultPlayUrl);


        // Without a default H.264 stream, the capability checks are dropped and the business
        // request flags are used directly.
        if (defaultH264PlayBitStream == null) {
            PlayerLogger.i(TAG, logTag, "mDefaultH264PlayBitStream is null, use option set by biz");
            usePlayHwH265 = playModel.isUseHwH265() && !playModel.isAutoPlay();
            usePlaySwH265 = playModel.isUseSwH265() && !playModel.isMuted();
        }

        if (defaultH264RtcBitStream == null) {
            PlayerLogger.i(TAG, logTag, "mDefaultH264RtcBitStream is null, use option set by biz");
            useRtcHwH265 = playModel.isUseHwH265() && !playModel.isAutoPlay();
            useRtcSwH265 = playModel.isUseSwH265() && !playModel.isMuted();
        }

        // The forbid lists run last, so they override every soft-decode decision above, including
        // the business-flag fallbacks.
        if (isSoftHevcForbidden()) {
            useRtcSwH265 = false;
            usePlaySwH265=false;
            PlayerLogger.i(TAG, logTag, "forceNotUseSoftDecodeHevc");
        }

        if (isSoftAvcForbidden()) {
            useSoftDecodeAvc = false;
            PlayerLogger.i(TAG, logTag, "forceNotUseSoftDecodeAvc");
        }
    }

    /**
     * The order matters. selectPlayUrl can clear RTC and H.265 flags, and updatePlayerState and
     * reportDegradeInfo must see the final flags.
     */
    private void start() {
        reportPlayType();
        selectPlayUrl(true,PreloaderApi.isNativeSelect());
        updatePlayerState();
        reportDegradeInfo();
    }

    /**
     * Passes the model's select type through setRetryCount. Callers reach this only after a null
     * check on playModel.
     */
    private void reportPlayType() {
        if (this.playerCallback != null) {
            this.playerCallback.setRetryCount(this.playModel.getSelectType());
        }
    }

    /**
     * Picks by the room's gear name when gear selection is on. If gear selection is off, no gear
     * name was found, or no stream matches, it defers to pickCandidateStream with the same
     * arguments.
     */
    private boolean pickGearBitStream(boolean isFirstPlay, boolean isToBackgroundPlay,
                                      int pickResolution, List<BitStream> bitStreamList, boolean speedEvaluator) {
        if (!gearSelectEnabled || TextUtils.isEmpty(pickedGearName)) {
            return pickCandidateStream(isFirstPlay, isToBackgroundPlay, pickResolution, bitStreamList, speedEvaluator);
        }

        Map<String, Float> pickedStatsMap = new HashMap<>();
        pickedBitStream = BitStreamSelector.pickStreamByGear(bitStreamList, pickedGearName, pickedStatsMap);

        if (pickedBitStream == null) {
            return pickCandidateStream(isFirstPlay, isToBackgroundPlay, pickResolution, bitStreamList, speedEvaluator);
        }

        // The stats come from the selector's map, with picked_by = 4.0 added when the room is
        // allowed, plus the gear name.
        if (collectStats) {
            if (null != playModel && isSourceAllowed(playModel.getRoomId())) {
                NullSafeOps.safeMapPut(pickedStatsMap, "picked_by", 4.0f);
            }
            pickedFloatStats.putAll(pickedStatsMap);
            NullSafeOps.safeMapPut(pickedStringStats, "picked_gear_name", pickedGearName);
        }

        PlayerLogger.i(TAG, logTag, "getGearBitStream: " + pickedBitStream);

        // isAdaptiveBitrateUrl can be true only under RTC and isSwitchDataSourceEnabled only
        // without it. In either case the gear pick is marked user-selected, and adaptive_bitrate
        // is set to 0 in its URL so the chosen gear stays fixed.
        if (isAdaptiveBitrateUrl() || isSwitchDataSourceEnabled()) {
            BitStream.Builder builder = pickedBitStream
                    .getBuilder()
                    .setUserSelected(true);

            String playUrl = pickedBitStream.getPlayUrl();
            if (!TextUtils.isEmpty(playUrl)) {
                PlayerLogger.i(TAG, logTag, "remove adaptive_bitrate");
                playUrl = PlayerUrlUtils.replace(playUrl, "adaptive_bitrate", "0");
                if (playUrl != null && !TextUtils.isEmpty(playUrl))
                    builder = builder.setPlayUrl(playUrl);
            }

            pickedBitStream = builder.build();
        }

        return true;
    }

    /**
     * Returns false, without touching pickedBitStream, unless play info parsed and the evaluator
     * for this stream kind is on. A false result makes selectPlayUrl fall back to the default
     * stream of the same tier.
     */
    private boolean pickCandidateStream(boolean isFirstPlay, boolean isToBackgroundPlay,
                                        int pickResolution, List<BitStream> bitStreamList, boolean speedEvaluator) {
        if (!playInfoParsed || !speedEvaluator) {
            return false;
        }

        Map<String, Long> pickedStatsMap = new HashMap<>();

        if (playModel != null) {
            // On a replay with select type 1, nothing is picked. The whole list becomes the
            // candidate set, and pickedBitStream is cleared so the candidate branch below is
            // taken.
            if (!isFirstPlay && playModel.getSelectType() == 1) {
                if (bitStreamList != null) {
                    candidateBitStreams = new ArrayList<>(bitStreamList);
                }
                if (candidateBitStreams != null && !candidateBitStreams.isEmpty()) {
                    pickedBitStream = null;
                }
            } else {
                if (playerVideoLevelPicker != null) {
                    // Background play with select type 1 uses the preload picker, which ignores
                    // pickResolution. Other cases pass the resolution, which is 3 or 2 for RTC and
                    // 1 otherwise.
                    if (isToBackgroundPlay && playModel.getSelectType() == 1) {
                        // The stats map is passed only when collecting stats, so a null tells the
                        // picker to record nothing.
                        pickedBitStream = playerVideoLevelPicker.pickPreloadStream(
                                bitStreamList,
                                collectStats ? pickedStatsMap : null, playModel.getSelectType(), playModel.getBitrateLevel());
                    } else {
                        pickedBitStream = playerVideoLevelPicker.pickStream(
                            bitStreamList,
                            collectStats ? pickedStatsMap : null,
                            pickResolution, playModel.getSelectType(), playModel.getBitrateLevel());
                    }
                }
                // A fresh pick drops any candidate set left over from an earlier replay.
                candidateBitStreams = null;
            }

            if (pickedBitStream != null) {
                PlayerLogger.i(TAG, logTag, "Url from PlayerVideoLevelPicker Used");
                setPlayUrlHosts(pickedBitStream.getPlayUrl(), pickedBitStream.getHostList());
                copyPickedMetrics(pickedStatsMap);
                if (!TextUtils.isEmpty(pickedBitStream.getGear())) {
                    NullSafeOps.safeMapPut(pickedStringStats, "picked_gear_name", pickedBitStream.getGear());
                }
                return true;
            } else if (candidateBitStreams != null && !candidateBitStreams.isEmpty()) {

                PlayerLogger.i(TAG, logTag, "Url from Picked CandidateBitStreams");

                // With no single pick, the host list of every candidate is pushed to the preload
                // manager, and the call still counts as success.
                Iterator iterator = NullSafeOps.safeListIterator(candidateBitStreams);
                while (iterator.hasNext()) {
                    BitStream bitStream = (BitStream) iterator.next();
                    setPlayUrlHosts(bitStream.getPlayUrl(), bitStream.getHostList());
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Converts the picker's long metrics to floats in pickedFloatStats, overwriting any earlier
     * values under the same keys.
     */
    private void copyPickedMetrics(Map<String, Long> pickedStatsMap) {
        if (pickedStatsMap != null) {
            for (Map.Entry<String, Long> entry : pickedStatsMap.entrySet()) {
                NullSafeOps.safeMapPut(pickedFloatStats, entry.getKey(), (float) UnboxGuard.unboxLong(entry.getValue()));
            }
        }
    }

    /**
     * Pushes host lists only when the stream has them. Default RTC streams chosen in selectPlayUrl
     * are never passed here.
     */
    private void setPlayUrlHosts(String url, String hosts) {
        if (hosts != null) {
            PreloadManager.getInstance().updateHost2(url, hosts);
        }
    }

    /**
     * Needs both AVCommon availability and PCM support. It decides protocol 3 over 2, and
     * resolution 3 over 2, for RTC picks.
     */
    private boolean isHardwareEnabled() {
        boolean isAVCommonAvailable = AVCommonShell.getInstance().isAvailable();

        return isAVCommonAvailable && PlayerCapability.isSupportPcm();
    }

    private void updatePlayerState() {
        if (playModel != null && playerCallback != null) {
            if (rtcEnabled) {
                // Protocol 3 means RTC with hardware support, 2 means RTC without it, and 1
                // means non-RTC.
                if (isHardwareEnabled()) {
                    this.playerCallback.setProtocol(3);
                } else {
                    this.playerCallback.setProtocol(2);
                }
            } else {
                this.playerCallback.setProtocol(1);
            }

            String businessId = playModel.getBusinessId();
            String subBusinessId = playModel.getSubBusinessId();
            // Business info is applied only when the business id is not the literal UNSET. The
            // video-type suffix is appended in every case.
            if (!TextUtils.equals(businessId, "UNSET")) {
                BusinessInfoUtils.applyBusinessInfo(businessId, subBusinessId, this.playerCallback);
            }

            BusinessInfoUtils.appendVideoTypeSuffix(playModel, this.playerCallback);
        }
    }

    /**
     * Compares the codec the model asked for with the final flags after URL selection. For
     * example, a hardware H.265 request without RTC that ended with only usePlaySwH265 true
     * reports degrade_h265_hw_2_soft.
     */
    private void reportDegradeInfo() {
        if (playModel == null) {
            return;
        }

        String degradeType = "";
        boolean h265 = playModel.isUseHwH265();
        boolean h265Soft = playModel.isUseSwH265();

        if (rtcEnabled) {
            if (useRtcHwH265) {
                degradeType = "";
            } else if (useRtcSwH265) {
                if (h265) degradeType = "degrade_h265_hw_2_soft";
                else degradeType = "";
            } else {
                if (h265) degradeType = "degrade_h265_hw_2_h264";
                else if (h265Soft) degradeType = "degrade_h265_soft_2_h264";
                else degradeType = "";
            }
        } else {
            if (usePlayHwH265) {
                degradeType = "";
            } else if (usePlaySwH265) {
                if (h265) degradeType = "degrade_h265_hw_2_soft";
                else degradeType = "";
            } else {
                if (h265) degradeType = "degrade_h265_hw_2_h264";
                else if (h265Soft) degradeType = "degrade_h265_soft_2_h264";
                else degradeType = "";
            }
        }

        // Only an actual degrade is reported, as the JSON object {"degrade_info": type} passed to
        // parseBusinessContext.
        if (!TextUtils.isEmpty(degradeType) && playerCallback != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("degrade_info", degradeType);
                playerCallback.parseBusinessContext(object.toString());
            } catch (JSONException e) {
                PlayerLogger.e(TAG, logTag, "parse businessContext failed");
            }
        }
    }

    /**
     * Types 0 and 2 use the live parser, receive RTC lists and flags on rebuild, and may use gear
     * selection.
     */
    private boolean isStandardPlayType(int playType) {
        return playType == 0 || playType == 2;
    }

    /**
     * An empty or null room id returns null without touching the map, so gear selection stays off.
     */
    public static String getSoftDecodeConfig(String roomId) {
        synchronized (softDecodeConfigs) {
            if (!TextUtils.isEmpty(roomId)) {
                return (String) NullSafeOps.safeMapGet(softDecodeConfigs, roomId);
            } else {
                return null;
            }
        }
    }

    /**
     * Acts only once. The first call clears rtcEnabled and reruns start(), so URL selection skips
     * both RTC tiers and protocol 1 and the degrade info are reported again. Later calls find RTC
     * already off.
     */
    public void fallbackFromRtc(boolean isPreparedLifecycle) {
        if (isPreparedLifecycle && rtcEnabled) {
            rtcEnabled = false;
            start();
        }
    }

    /**
     * 选择播放流：优先默认地址，其次 RTC H265、RTC H264、H265，最后 H264。
     */
    public boolean selectPlayUrl(boolean isFirstPlay, boolean isToBackgroundPlay) {
        // The flags are copied once, so a failed RTC H.265 tier still goes on to RTC H.264, and
        // clearing rtcEnabled does not skip code already under way. Each failing tier clears its
        // own fields so the getters reflect the fallback.
        boolean useRtc = rtcEnabled;
        boolean useHwH265 = useRtcHwH265 || useRtcSwH265;
        boolean usePlayH265 = usePlayHwH265 || usePlaySwH265;

        // The default URL wins outright. The picked stream carries only that URL, with no hosts,
        // gear or SPS/PPS.
        if (!TextUtils.isEmpty(defaultPlayUrl)) {
            pickedBitStream = new BitStream.Builder()
                    .setPlayUrl(defaultPlayUrl)
                    .build();

            PlayerLogger.i(TAG, logTag, "default play Url Used");
            return true;
        }

        if (useRtc && useHwH265) {
            if (playModel != null && pickGearBitStream(isFirstPlay, isToBackgroundPlay,
                    isHardwareEnabled() ? 3 : 2, playModel.getH265RtcUrls(), speedEvaluatorRtc)) {
                PlayerLogger.i(TAG, logTag, "Rtc H265 url picked");
                return true;
            }
            if (defaultH265RtcBitStream != null && !TextUtils.isEmpty(defaultH265RtcBitStream.getPlayUrl())) {
                pickedBitStream = defaultH265RtcBitStream;
                PlayerLogger.i(TAG, logTag, "Rtc H265 Url Used");
                return true;
            }
            // No RTC H.265 stream was found, so both RTC H.265 flags are cleared, and
            // isH265Enabled and isSoftDecodeH265 report false while RTC is on.
            useRtcHwH265 = false;
            useRtcSwH265 = false;
            PlayerLogger.w(TAG, logTag, "Rtc H265 Url is Empty!");
        }

        if (useRtc) {
            if (playModel != null && pickGearBitStream(isFirstPlay, isToBackgroundPlay,
                    isHardwareEnabled() ? 3 : 2, playModel.getH264RtcUrls(), speedEvaluatorRtc)) {
                PlayerLogger.i(TAG, logTag, "Rtc H264 url picked");
                return true;
            }
            if (defaultH264RtcBitStream != null && !TextUtils.isEmpty(defaultH264RtcBitStream.getPlayUrl())) {
                pickedBitStream = defaultH264RtcBitStream;
                PlayerLogger.i(TAG, logTag, "Rtc H264 Url Used");
                return true;
            }
            // RTC is abandoned entirely here. updatePlayerState will then report protocol 1 and
            // the non-RTC codec flags apply.
            rtcEnabled = false;
            PlayerLogger.w(TAG, logTag, "Rtc Url is Empty!");
        }

        if (usePlayH265) {
            if (playModel != null && pickGearBitStream(isFirstPlay, isToBackgroundPlay,
                    1, playModel.getH265Urls(), speedEvaluatorVideo)) {
                PlayerLogger.i(TAG, logTag, "H265 url picked");
                return true;
            }
            if (defaultH265PlayBitStream != null && !TextUtils.isEmpty(defaultH265PlayBitStream.getPlayUrl())) {
                pickedBitStream = defaultH265PlayBitStream;
                setPlayUrlHosts(pickedBitStream.getPlayUrl(), pickedBitStream.getHostList());
                PlayerLogger.i(TAG, logTag, "H265 Url Used");
                return true;
            }
            usePlayHwH265 = false;
            usePlaySwH265 = false;
            PlayerLogger.w(TAG, logTag, "H265 Url is Empty!");
        }

        // The H.264 tier, gear or speed picks included, runs only when a default H.264 stream with
        // a URL exists. Without one, the method fails even if the model holds H.264 streams.
        if (defaultH264PlayBitStream != null && !TextUtils.isEmpty(defaultH264PlayBitStream.getPlayUrl())) {
            if (playModel != null && pickGearBitStream(isFirstPlay, isToBackgroundPlay,
                    1, playModel.getH264Urls(), speedEvaluatorVideo)) {
                PlayerLogger.i(TAG, logTag, "H264 url picked");
                return true;
            }
            pickedBitStream = defaultH264PlayBitStream;
            setPlayUrlHosts(pickedBitStream.getPlayUrl(), pickedBitStream.getHostList());
            PlayerLogger.i(TAG, logTag, "H264 Url Used");
            return true;
        }

        PlayerLogger.e(TAG, logTag, "H264 is Empty!");

        // On failure the previous picked stream, if any, is kept and still returned by
        // getPickedBitStream.
        if (pickedBitStream == null) {
            PlayerLogger.e(TAG, logTag, "parse play BitStream failed");
        }

        return false;
    }

    public BitStream getPickedBitStream() {
        return pickedBitStream;
    }

    /**
     * Returns the model list that matches the flags as they stand after selectPlayUrl. An RTC
     * H.265 fallback therefore yields the RTC H.264 list, and soft H.265 counts as H.265.
     */
    public List<BitStream> getCandidateBitStreams() {
        if (playModel == null) {
            return null;
        }

        List<BitStream> bitstreams;
        boolean useRtc = rtcEnabled;
        boolean useHwH265 = useRtcHwH265 || useRtcSwH265;
        boolean usePlayH265 = usePlayHwH265 || usePlaySwH265;

        if (useRtc) {
            if (useHwH265) {
                bitstreams = playModel.getH265RtcUrls();
            } else {
                bitstreams = playModel.getH264RtcUrls();
            }
        } else {
            if (usePlayH265) {
                bitstreams = playModel.getH265Urls();
            } else {
                bitstreams = playModel.getH264Urls();
            }
        }

        return bitstreams;
    }

    /**
     * Checks only the H.265 lists, and chooses between the RTC and ordinary lists by the model's
     * requested RTC flag rather than rtcEnabled. A null list counts as no list.
     */
    public boolean hasStreamList() {
        if (playModel == null) {
            return false;
        }

        if (playModel.isUseRtc()) {
            if (null == playModel.getH265RtcUrls()) {
                return false;
            } else {
                return !playModel.getH265RtcUrls().isEmpty();
            }
        } else {
            if (null == playModel.getH265Urls()) {
                return false;
            } else {
                return !playModel.getH265Urls().isEmpty();
            }
        }
    }

    /**
     * Reads the RTC or the ordinary hardware flag according to whether RTC is still on after
     * selection.
     */
    public boolean isH265Enabled() {
        if (rtcEnabled) {
            return useRtcHwH265;
        } else {
            return usePlayHwH265;
        }
    }

    public boolean isSoftDecodeH265() {
        if (rtcEnabled) {
            return useRtcSwH265;
        } else {
            return usePlaySwH265;
        }
    }

    public boolean isRtcEnabled() {
        return rtcEnabled;
    }

    public boolean isSoftDecodeAvc() {
        return useSoftDecodeAvc;
    }

    /**
     * Soft H.265 without hardware H.265 yields an empty string, and every other picked stream
     * yields its own SPS/PPS. Without a picked stream the result is empty.
     */
    public String getSpsPps() {
        String sps = "";
        if (pickedBitStream != null) {
            if (isH265Enabled()) {
                sps = pickedBitStream.getSpsPps();
            } else if (isSoftDecodeH265()) {
                sps = "";
            } else {
                sps = pickedBitStream.getSpsPps();
            }
        }

        return sps;
    }

    public PlayInfo getPlayModel() {
        return playModel;
    }

    /**
     * These return the live maps, so callers see later writes and clearStats affects what they
     * hold.
     */
    public Map<String, Float> getFloatStats() {
        return floatStats;
    }

    public Map<String, String> getStringStats() {
        return stringStats;
    }

    public Map<String, Float> getPickedFloatStats() {
        return pickedFloatStats;
    }

    public Map<String, String> getPickedStringStats() {
        return pickedStringStats;
    }

    /**
     * Clears only the parse-side maps and leaves the picked-stream stats intact.
     */
    public void clearStats() {
        floatStats.clear();
        stringStats.clear();
    }

    public boolean isPlayInfoParsed() {
        return playInfoParsed;
    }

    public boolean isSourceAllowed(String key) {
        boolean allow;
        synchronized (sourceFlags) {
            allow = NullSafeOps.safeMapGet(sourceFlags, key) == null;
        }

        return allow;
    }

    /**
     * False whenever RTC is off. Otherwise it is true when the picked URL contains
     * adaptive_bitrate=.
     */
    public boolean isAdaptiveBitrateUrl() {
        boolean isAdaptiveUrl = false;
        if (rtcEnabled) {
            if (pickedBitStream != null && pickedBitStream.getPlayUrl() != null) {
                isAdaptiveUrl = pickedBitStream.getPlayUrl().contains("adaptive_bitrate=");
            }
        }
        return isAdaptiveUrl;
    }

    /**
     * Applies only without RTC, and needs all three AB switches on.
     */
    public boolean isSwitchDataSourceEnabled() {
        boolean result = false;
        if (!this.rtcEnabled) {
            result = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_switch_data_source_696", false) &&
                    InnerPlayerGreyUtil.isABWithMemCache("ab_support_switch_source_698_so", false) &&
                    InnerPlayerGreyUtil.isABWithMemCache("ab_enable_tron_abr_0684", false);
        }
        return result;
    }

    /**
     * RTC was asked for but dropped because an RTC error made the play fall back to FLV.
     */
    public boolean isRtcError() {
        return playModel != null && playModel.isUseRtc() && playModel.isUseFlv();
    }

    /**
     * The core is told the picked stream's gear only when streams are picked by gear name.
     */
    public boolean needSetGear() {
        return gearSelectEnabled && !TextUtils.isEmpty(pickedGearName);
    }

    /**
     * False unless the model asked for RTC, since the check runs only in that case.
     */
    public boolean isRtcApiSupported() {
        return rtcApiSupported;
    }
}
