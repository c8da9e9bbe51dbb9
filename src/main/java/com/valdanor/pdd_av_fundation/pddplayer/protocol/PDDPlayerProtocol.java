/*
 * Describes which player to build and how: a player type, a play policy, an ijk settings builder
 * and a config id. Static factories produce the defaults used when no configured entry applies,
 * giving live scenarios their own builder.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

public class PDDPlayerProtocol {
    /**
     * Player type codes; PDDBusinessConfig's player_type field carries the same 0 and 1 values.
     */
    public static final int PDD_PLAYER__IjkMediaPlayer = 0;
    public static final int PDD_PLAYER__AndroidMediaPlayer = 1;
    public static final int PDD_PLAYER__PASMediaPlayer = 3;
    private PDDIJKPlayerProtocolBuilder mPDDIJKPlayerProtocolBuilder;
    private int mPlayerType;
    /**
     * Play policy codes: 0 auto, 1 hand; PDDBusinessConfig also defaults to 1.
     */
    public static final int PDD_PLAYER_CORE_POLICY_AUTO = 0;
    public static final int PDD_PLAYER_CORE_POLICY_HAND = 1;
    private int mPlayPolicy;
    /**
     * Left at 0 by both factories.
     */
    private int mConfigId;

    public PDDIJKPlayerProtocolBuilder getPDDIJKPlayerProtocolBuilder() {
        return mPDDIJKPlayerProtocolBuilder;
    }

    public void setPDDIJKPlayerProtocolBuilder(PDDIJKPlayerProtocolBuilder PDDIJKPlayerProtocolBuilder) {
        mPDDIJKPlayerProtocolBuilder = PDDIJKPlayerProtocolBuilder;
    }

    public int getConfigId() {
        return mConfigId;
    }

    public void setConfigId(int configId) {
        mConfigId = configId;
    }


    public int getPlayerType() {
        return mPlayerType;
    }

    public void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    /**
     * Each call builds a new protocol with its own builder, using the ijk type and hand policy.
     */
    public static PDDPlayerProtocol createDefaultProtocol() {
        PDDPlayerProtocol protocol = new PDDPlayerProtocol();
        protocol.setPlayerType(PDD_PLAYER__IjkMediaPlayer);
        protocol.setPlayPolicy(PDD_PLAYER_CORE_POLICY_HAND);
        protocol.setPDDIJKPlayerProtocolBuilder(new PDDIJKPlayerProtocolBuilder());
        return protocol;
    }

    public static PDDPlayerProtocol createDefaultProtocol(int type) {
        // Both live scenarios share the live builder with the shorter timeout; VIDEO, AUDIO and
        // unknown types take the plain default.
        if(type == PDDPlayScenario.Type.LIVE || type == PDDPlayScenario.Type.LINK_LIVE) {
            PDDPlayerProtocol protocol = new PDDPlayerProtocol();
            protocol.setPlayerType(PDD_PLAYER__IjkMediaPlayer);
            protocol.setPlayPolicy(PDD_PLAYER_CORE_POLICY_HAND);
            protocol.setPDDIJKPlayerProtocolBuilder(PDDIJKPlayerProtocolBuilder.getLiveConfig());
            return protocol;
        }else{
            return createDefaultProtocol();
        }
    }

    public int getPlayPolicy() {
        return mPlayPolicy;
    }

    public void setPlayPolicy(int playPolicy) {
        mPlayPolicy = playPolicy;
    }


    /**
     * Equality compares only player type and play policy; the builder and config id are ignored.
     * hashCode uses the same two fields, so equal protocols hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof PDDPlayerProtocol)){
            return false;
        }
        if(this.mPlayerType != ((PDDPlayerProtocol) o).getPlayerType()){
            return false;
        }
        if(this.mPlayPolicy != ((PDDPlayerProtocol) o).getPlayPolicy()){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: type 1 with policy 0 gives 31; type 0 with policy 1 gives 1.
        return 31 * mPlayerType + mPlayPolicy;
    }
}
