/*
 * Bundles a play policy, config id, player type and PlayerProtocolBuilder, with factory methods
 * that pick the builder by scenario. Both factories set the policy to PLAYER_CORE_POLICY_HAND and
 * leave the config id and player type at 0.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

/**
 * 播放内核
 * <p>
 * 配置播放内核协议
 */
public class PlayerProtocol {

    /**
     * 自动策略
     */
    public static final int PLAYER_CORE_POLICY_AUTO = 0;

    /**
     * 手动策略
     */
    public static final int PLAYER_CORE_POLICY_HAND = 1;

    /**
     * 配置policy
     */
    private int mPlayPolicy;

    /**
     * 配置id
     */
    private int mConfigId;

    /**
     * 当前内核类型
     */
    private int mPlayerType;

    /**
     * 协议生成类
     */
    private PlayerProtocolBuilder mPlayerProtocolBuilder;

    /**
     *  create default protocol
     * @return PlayerProtocol: A New Protocol
     */
    public static PlayerProtocol createDefaultProtocol() {
        PlayerProtocol playerProtocol = new PlayerProtocol();
        playerProtocol.setPlayPolicy(PlayerProtocol.PLAYER_CORE_POLICY_HAND);
        playerProtocol.setPlayerProtocolBuilder(new PlayerProtocolBuilder());
        return playerProtocol;
    }

    /**
     * LIVE and LINK_LIVE get their builder from PlayerProtocolBuilder.getLiveConfig(); VIDEO,
     * AUDIO and any unknown code fall through to the plain default with a new
     * PlayerProtocolBuilder.
     */
    public static PlayerProtocol createDefaultProtocol(int scenario) {
        switch(scenario) {
            case PlayScenario.Type.LIVE:
            case PlayScenario.Type.LINK_LIVE: {
                PlayerProtocol playerProtocol = new PlayerProtocol();
                playerProtocol.setPlayPolicy(PlayerProtocol.PLAYER_CORE_POLICY_HAND);
                playerProtocol.setPlayerProtocolBuilder(PlayerProtocolBuilder.getLiveConfig());
                return playerProtocol;
            }
            default: {
                return createDefaultProtocol();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the play policy, and hashCode is derived from the same field.
        if(!(obj instanceof PlayerProtocol)) {
            return false;
        }
        // Example: createDefaultProtocol(PlayScenario.Type.LIVE) and
        // createDefaultProtocol(PlayScenario.Type.VIDEO) compare equal, since both carry
        // PLAYER_CORE_POLICY_HAND despite different builders.
        return this.mPlayPolicy == ((PlayerProtocol)obj).getPlayPolicy();
    }

    public int getConfigId() {
        return mConfigId;
    }

    public int getPlayPolicy() {
        return mPlayPolicy;
    }

    public PlayerProtocolBuilder getPlayerProtocolBuilder() {
        return mPlayerProtocolBuilder;
    }

    public int getPlayerType() {
        return mPlayerType;
    }

    @Override
    public int hashCode() {
        // Returning the policy keeps equal protocols with equal hashes, so in a hash set all
        // protocols with one policy collapse to a single entry.
        return mPlayPolicy;
    }

    /**
     * Neither factory sets this, so it stays 0 unless a caller sets it.
     */
    public void setConfigId(int configId) {
        mConfigId = configId;
    }

    public void setPlayPolicy(int playPolicy) {
        mPlayPolicy = playPolicy;
    }

    public void setPlayerProtocolBuilder(PlayerProtocolBuilder playerProtocolBuilder) {
        mPlayerProtocolBuilder = playerProtocolBuilder;
    }
}
