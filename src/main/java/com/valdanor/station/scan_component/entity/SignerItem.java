/*
 * One signer option, stored through both Gson and Java serialization; only description and
 * canDelete come from JSON.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignerItem implements Serializable {

    @SerializedName("desc")
    public String description;

    @SerializedName("can_delete")
    public boolean canDelete;

    /**
     * Transient, so neither Gson nor Java serialization keeps it; like selected, it is false again
     * after a round trip.
     */
    public transient boolean checked;

    public transient boolean selected;

    public SignerItem(String description, boolean canDelete) {
        this.description = description;
        this.canDelete = canDelete;
    }
}
