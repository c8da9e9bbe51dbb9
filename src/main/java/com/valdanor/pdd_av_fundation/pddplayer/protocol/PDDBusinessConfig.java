/*
 * Holds one business entry of the player core config, filled by Gson from snake_case keys: the
 * business and sub-business it applies to, player type, play policy and extra ijk options. Fields
 * left out of the JSON keep their initial values. It can compare player types with another entry
 * and merge option lists into its own.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PDDBusinessConfig {
    @SerializedName("business_id")
    private String businessId;
    @SerializedName("sub_business_id")
    private String subBusinessId;

    @SerializedName("config_id")
    private int configID;
    /**
     * 1 代表使用系统的MediaPlayer，0 代表使用ijk的MediaPlayer
     */
    @SerializedName("player_type")
    private int playerType = 0;
    /**
     * 0 自动模式，1 手动模式
     */
    @SerializedName("play_policy")
    private int playPolicy = 1;
    /**
     * Null when the JSON omits ijk_options; coverOptions then adopts the list it is given.
     */
    @SerializedName("ijk_options")
    private List<PlayerOption> ijkOptions;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }


    public String getSubBusinessId() {
        return subBusinessId;
    }

    public void setSubBusinessId(String subBusinessId) {
        this.subBusinessId = subBusinessId;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public int getPlayPolicy() {
        return playPolicy;
    }

    public void setPlayPolicy(int playPolicy) {
        this.playPolicy = playPolicy;
    }

    public List<PlayerOption> getIjkOptions() {
        return ijkOptions;
    }

    /**
     * Returns the same list object as getIjkOptions, so changes made by coverOptions show through
     * both.
     */
    public List<PlayerOption> getOriginalIjkOptions(){
        return ijkOptions;
    }

    public void setIjkOptions(List<PlayerOption> ijkOptions) {
        this.ijkOptions = ijkOptions;
    }

    public void setConfigID(int configID) {
        this.configID = configID;
    }

    public int getConfigID() {
        return configID;
    }

    /**
     * True only when the other entry's player type differs; a null entry, or a change in policy or
     * options alone, gives false.
     */
    public boolean isNeedReCreatePlayer(PDDBusinessConfig mConfig){
        if (mConfig == null) {
            return false;
        }
        if(this.playerType != mConfig.getPlayerType()){
            return true;
        }
        return false;
    }

    /**
     * Merges by PlayerOption equality: an equal option already present is replaced at its index,
     * others are appended. With no list of its own it keeps the given list object itself, so later
     * merges also change the caller's list. A null argument does nothing.
     */
    public void coverOptions(List<PlayerOption> options){
        if(options == null){
            return;
        }
        if(ijkOptions == null) {
            setIjkOptions(options);
        }else{
            for(PlayerOption o: options){
                int index = ijkOptions.indexOf(o);
                if(index >= 0){
                    ijkOptions.set(index, o);
                }else{
                    ijkOptions.add(o);
                }
            }
        }

    }
}
