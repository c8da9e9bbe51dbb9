/*
 * Strategy read by PMMSamplingManager: algorithm "random" selects SamplingUtil.isRandomHit, and
 * any other value passes fixedSalt, identity and variableSalt to SamplingUtil.isInSampling.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;

public class SamplingStrategyParams {

    @SerializedName("algorithm")
    String algorithm;

    @SerializedName("identity")
    String identity;

    @SerializedName("variableSalt")
    String variableSalt;

    @SerializedName("fixedSalt")
    String fixedSalt;

}
