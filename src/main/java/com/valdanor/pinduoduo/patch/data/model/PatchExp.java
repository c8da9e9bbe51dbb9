/*
 * A/B experiment result attached to a patch descriptor, mapped from JSON by Gson. It holds the
 * experiment key, the hit variant, a clear flag, and the experiment and reference variant id
 * lists. toString exists for logging.
 */
package com.valdanor.pinduoduo.patch.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PatchExp implements Serializable {
    @SerializedName("ab_key")
    public String abKey;

    @SerializedName("ab_hit_vid")
    public long abHitVid;

    @SerializedName("ab_clear")
    public boolean abClear;

    @SerializedName("ab_exp_vids")
    public List<Long> abExpVids;

    @SerializedName("ab_ref_vids")
    public List<Long> abRefVids;

    @Override
    public String toString() {
        return "PatchExp{" +
                "abKey='" + abKey + '\'' +
                ", abHitVid=" + abHitVid +
                ", abClear=" + abClear +
                ", abExpVids=" + abExpVids +
                ", abRefVids=" + abRefVids +
                '}';
    }
}
