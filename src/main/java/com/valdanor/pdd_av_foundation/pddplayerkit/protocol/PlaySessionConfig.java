/*
 * Holds per-business play settings parsed from JSON and turns them into a PlayerProtocol.
 * getTronOptions puts scenario-specific decoder and playback-rate options ahead of the parsed
 * ones. getPlayerCoreProtocol builds the protocol either from this config or, when a configKey is
 * set and resolves, from a config loaded through BusinessConfigProvider. A separate map of session
 * options, keyed by option name, is filled by addPlayerOption and keepBizOption and read back by
 * getOutPlayerOption.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.protocol;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.BusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocolBuilder;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 业务不同场景播放控制参数
 */
public class PlaySessionConfig extends BusinessConfig {

    /**
     * 播放场景
     */
    private int playScenario = 1;
    private static final String TAG = "PlaySessionConfig";

    /**
     * url的后缀
     */
    @SerializedName("url_suffix_list")
    private List<String> urlSuffixList;

    /**
     * 排除的url后缀
     */
    @SerializedName("exclude_suffix_list")
    private List<String> excludeSuffixList;

    /**
     * 业务Session相关参数
      */
    protected HashMap<String, PlayerOption> mSessionOptionMap;

    /**
     * 使用哪个播放器参数配置，为空时使用自身配置
     * 否则查询player_opt.配置key，获取配置
     */
    private String configKey;


    public PlaySessionConfig() {
        super();
    }

    public List<String> getExcludeSuffixList() {
        return this.excludeSuffixList;
    }

    /**
     * Returns null until an option is added or keepBizOption runs; otherwise a fresh list of the
     * map's values, in HashMap order rather than insertion order.
     */
    public List<PlayerOption> getOutPlayerOption() {
        if(mSessionOptionMap == null) return null;
        return new ArrayList<>(mSessionOptionMap.values());
    }

    public int getPlayScenario() {
        return playScenario;
    }

    /**
     * Falls back to this config when configKey is empty or loadConfigByKey finds nothing. A loaded
     * config keeps the field default scenario 1 unless its parsed data sets it, so its tron
     * options then carry no built-ins. The lookup runs on every call.
     */
    public PlayerProtocol getPlayerCoreProtocol() {
        PlaySessionConfig playSessionConfig = null;
        if (!TextUtils.isEmpty(configKey)) {
            playSessionConfig = BusinessConfigProvider.loadConfigByKey(configKey);
        }
        if (playSessionConfig != null) {
            return getProtocolFromConfig(playSessionConfig);
        } else {
            return getProtocolFromConfig(this);
        }
    }

    @Override
    public List<PlayerOption> getTronOptions() {
        List<PlayerOption> options = new ArrayList<>();
        // Scenarios 0 and 2 get the same seven options except max_tolreance_lantency, 5000 versus
        // 1000; any other scenario, including the default 1, gets none.
        switch (this.playScenario) {
            case 0:
                options.add(new PlayerOption("mediacodec", 4,1l));
                options.add(new PlayerOption("mediacodec-handle-resolution-change", 4,1l));
                options.add(new PlayerOption("mediacodec-hevc", 4,1l));
                options.add(new PlayerOption("adjust_playback_rate_min_rate", 4, (float)1));
                options.add(new PlayerOption("adjust_playback_rate_max_rate", 4, (float)1.3));
                options.add(new PlayerOption("max_tolreance_lantency", 4,5000l));
                options.add(new PlayerOption("adjust_playback_rate_interval", 4,200l));
                break;
            case 2:
                options.add(new PlayerOption("mediacodec", 4,1l));
                options.add(new PlayerOption("mediacodec-handle-resolution-change", 4,1l));
                options.add(new PlayerOption("mediacodec-hevc", 4,1l));
                options.add(new PlayerOption("adjust_playback_rate_min_rate", 4,(float)1));
                options.add(new PlayerOption("adjust_playback_rate_max_rate", 4, (float)1.3));
                options.add(new PlayerOption("max_tolreance_lantency", 4,1000l));
                options.add(new PlayerOption("adjust_playback_rate_interval", 4,200l));

                break;
            default:
                break;
        }
        // Parsed options are appended after the built-ins, so scenario 2 with three parsed options
        // yields ten entries, built-ins first.
        List<PlayerOption> tronOptions = super.getTronOptions();
        if (tronOptions != null && NullSafeOps.safeListSize(tronOptions) > 0) {
            options.addAll(tronOptions);
        }
        return options;
    }

    public List<String> getUrlSuffixList() {
        return urlSuffixList;
    }

    /**
     * True only for a non-null, non-empty suffix list.
     */
    public boolean isUseUrlDowngrade() {
        return this.urlSuffixList != null && NullSafeOps.safeListSize(urlSuffixList) > 0;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public void setExcludeSuffixList(List<String> excludeSuffixList) {
        this.excludeSuffixList = excludeSuffixList;
    }

    public void setPlayScenario(int playScenario) {
        this.playScenario = playScenario;
    }

    public void setUrlSuffixList(List<String> urlSuffixList) {
        this.urlSuffixList = urlSuffixList;
    }

    @Override
    public String toString() {
        // Calls getTronOptions, so the logged options include the scenario built-ins, not just the
        // parsed ones.
        return "PlaySessionConfig is {" + "\n" +
                "business_id: " + getBusinessId() + "\n" +
                "sub_business_id: " + getSubBusinessId() + "\n" +
                "play_policy: " + getPlayPolicy() + "\n" +
                "tron_options: " + getTronOptions() + "\n" +
                "url_suffix_list: " + getUrlSuffixList() + "\n" +
                "exclude_suffix_list" + getExcludeSuffixList() + "\n" +
                '}';
    }

    /**
     * Takes the base type, but a PlaySessionConfig argument still goes through the overriding
     * getTronOptions, so its scenario options are added to the default tron builder.
     */
    private static PlayerProtocol getProtocolFromConfig(BusinessConfig config) {
        PlayerProtocol protocol = new PlayerProtocol();
        protocol.setPlayPolicy(config.getPlayPolicy());
        PlayerProtocolBuilder playerProtocolBuilder = PlayerProtocolBuilder.getDefaultTronConfig()
                .addAllOpt(config.getTronOptions());
        protocol.setPlayerProtocolBuilder(playerProtocolBuilder);
        protocol.setConfigId(config.getConfigID());
        return protocol;
    }

    /**
     * Copies the other config's session options into this one, replacing entries with the same
     * name. The map is created even when config is null, so getOutPlayerOption then yields an
     * empty list instead of null.
     */
    public void keepBizOption(PlaySessionConfig config) {
        if(mSessionOptionMap == null){
            mSessionOptionMap = new HashMap<>();
        }
        if(config != null && config.mSessionOptionMap != null){
            mSessionOptionMap.putAll(config.mSessionOptionMap);
        }
    }

    public boolean isLatencyOption(String name){

        // Matches the four playback-rate and latency names used by the built-in options, spelled
        // exactly as they are there; the mediacodec names return false.
        return TextUtils.equals(name,"adjust_playback_rate_min_rate")
                   || TextUtils.equals(name,"adjust_playback_rate_max_rate")
                   || TextUtils.equals(name,"max_tolreance_lantency")
                   || TextUtils.equals(name,"adjust_playback_rate_interval");
    }

    /**
     * Keyed by optName, so a second option with the same name replaces the first.
     */
    public void addPlayerOption(PlayerOption playerOption){
        if(mSessionOptionMap == null){
            mSessionOptionMap = new HashMap<>();
        }
        NullSafeOps.safeMapPut(mSessionOptionMap, playerOption.optName, playerOption);
    }

    /**
     * Empties the map but keeps it, so getOutPlayerOption returns an empty list afterwards, not
     * null.
     */
    public void clearPlayerOption(){
        if(mSessionOptionMap != null){
            mSessionOptionMap.clear();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof PlaySessionConfig)){
            return false;
        }
        if(this.getPlayPolicy() != ((PlaySessionConfig)obj).getPlayPolicy()){
            return false;
        }
        if(this.urlSuffixList != ((PlaySessionConfig)obj).getUrlSuffixList()){
            return false;
        }

        return true;

    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
