/*
 * Gson data model for a banner link URL and its preview text.
 */
package com.valdanor.station.uikit.widgets.slider;

import com.google.gson.annotations.SerializedName;

public class BannerLink {
    @SerializedName("url")
    public String url;
    @SerializedName("preview_content")
    public String previewContent;
}
