/*
 * Gson model of a fetch response holding only the latest component list, with equals, hashCode and
 * toString delegating to that list.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class V3FetchResp implements Serializable {

    /**
     * Starts as an empty list, so a newly constructed instance returns a non-null list from
     * getLatest.
     */
    @SerializedName("latest")
    private List<V3RemoteComponentInfo> latest = new ArrayList<>();

    public List<V3RemoteComponentInfo> getLatest() {
        return latest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V3FetchResp that = (V3FetchResp) o;
        return Objects.equals(latest, that.latest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latest);
    }

    @Override
    public String toString() {
        return "V3FetchResp{" +
                "latest=" + latest +
                '}';
    }
}
