/*
 * Holds one stored relation: the image URL plus the width, quality and imageVqr flag it was loaded
 * with; the SerializedName keys fix its field names in the stored JSON.
 */
package com.valdanor.pinduoduo.glide.category.relation;

import com.google.gson.annotations.SerializedName;

public class RelationEntry {

    @SerializedName("url")
    public String url;

    @SerializedName("thumbnail_width")
    public int thumbnailWidth;

    @SerializedName("quality")
    public int quality;

    @SerializedName("image_vqr")
    public boolean imageVqr;

    public RelationEntry(String url, int thumbnailWidth, int quality, boolean imageVqr) {
        this.url = url;
        this.thumbnailWidth = thumbnailWidth;
        this.quality = quality;
        this.imageVqr = imageVqr;
    }

}
