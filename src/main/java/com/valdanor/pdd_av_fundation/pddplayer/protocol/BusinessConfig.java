/*
 * Gson-mapped per-business player configuration: ids, a play policy that starts as
 * PlayerProtocol.PLAYER_CORE_POLICY_HAND when the JSON omits it, and two option lists read from
 * ijk_options and tron_options. coverOptions merges caller options into the first list, and
 * getTronOptions joins both lists for use.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BusinessConfig {
    @SerializedName("business_id")
    private String businessId;

    @SerializedName("sub_business_id")
    private String subBusinessId;

    @SerializedName("config_id")
    private int configID;

    @SerializedName("play_policy")
    private int playPolicy = PlayerProtocol.PLAYER_CORE_POLICY_HAND;

    @SerializedName("ijk_options")
    private List<PlayerOption> tronOptions;

    @SerializedName("tron_options")
    private List<PlayerOption> newTronOptions;

    /**
     * An incoming option equal to an existing one (same category and optName) replaces it in
     * place; any other option is appended. Example: existing [(infinite_loop,4,0)] and incoming
     * [(infinite_loop,4,1),(need_callback_completed,1,1)] give
     * [(infinite_loop,4,1),(need_callback_completed,1,1)]. newTronOptions is left alone.
     */
    public void coverOptions(List<PlayerOption> playerOptionList) {
        if (playerOptionList == null) {
            return;
        }
        if (tronOptions == null) {
            // The caller's list object itself is stored, so later merges modify that list.
            setTronOptions(playerOptionList);
        } else {
            Iterator iterator = NullSafeOps.safeListIterator(playerOptionList);
            while (iterator.hasNext()) {
                PlayerOption playerOption = (PlayerOption) iterator.next();
                int index = tronOptions.indexOf(playerOption);
                if (index >= 0) {
                    tronOptions.set(index, playerOption);
                } else {
                    tronOptions.add(playerOption);
                }
            }
        }
    }

    public String getBusinessId() {
        return businessId;
    }

    public int getConfigID() {
        return configID;
    }

    public List<PlayerOption> getOriginalTronOptions() {
        return tronOptions;
    }

    public int getPlayPolicy() {
        return playPolicy;
    }

    public String getSubBusinessId() {
        return subBusinessId;
    }

    /**
     * With entries in newTronOptions, builds a fresh list of tronOptions then newTronOptions,
     * keeping duplicates; otherwise returns the tronOptions field itself, which may be null.
     */
    public List<PlayerOption> getTronOptions() {
        if (newTronOptions != null && NullSafeOps.safeListSize(newTronOptions) > 0) {
            List<PlayerOption> playerOptions = new ArrayList<>();
            if (tronOptions != null) {
                playerOptions.addAll(tronOptions);
            }
            playerOptions.addAll(newTronOptions);
            return playerOptions;
        }
        return tronOptions;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setConfigID(int configID) {
        this.configID = configID;
    }

    public void setPlayPolicy(int playPolicy) {
        this.playPolicy = playPolicy;
    }

    public void setSubBusinessId(String subBusinessId) {
        this.subBusinessId = subBusinessId;
    }

    public void setTronOptions(List<PlayerOption> tronOptions) {
        this.tronOptions = tronOptions;
    }
}
