package com.valdanor.pinduoduo.push.ability;

import com.google.gson.annotations.SerializedName;

/**
 * The "ability" object of a push message: what the message asks the app to do besides showing
 * itself. Filled by Gson.
 */
public class Ability {

    @SerializedName("dau_degrade")
    private DauDegrade dauDegrade;

    public DauDegrade getDauDegrade() {
        return dauDegrade;
    }
}
