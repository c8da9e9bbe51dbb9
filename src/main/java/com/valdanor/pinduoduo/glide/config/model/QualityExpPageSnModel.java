/*
 * Gson model of one quality-experiment entry, keeping every value as the raw JSON string with no
 * parsing and no defaults, so absent keys read as null. Setters exist for the quality and
 * increment fields but not for the width fields, which can only come from parsing.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

public class QualityExpPageSnModel {
    /**
     * Numbers arrive as strings here, so callers must parse them and handle null or malformed text
     * themselves.
     */
    @SerializedName("full_screen_quality")
    private String fullScreenQuality;
    @SerializedName("full_screen_width")
    private String fullScreenWidth;
    @SerializedName("half_screen_quality")
    private String halfScreenQuality;
    @SerializedName("half_screen_width")
    private String halfScreenWidth;
    /**
     * These JSON keys start with digits, which Java identifiers cannot, so SerializedName is what
     * maps them; the numeric prefix appears only in the key.
     */
    @SerializedName("70_high_quality_increment")
    private String highQualityIncrement;
    @SerializedName("50_low_quality_increment")
    private String lowQualityIncrement;
    @SerializedName("60_medium_quality_increment")
    private String mediumQualityIncrement;
    @SerializedName("80_over_high_quality_increment")
    private String overHighQualityIncrement;
    /**
     * Quarter and third screen values mirror the full and half pairs, a quality and a width for
     * each fraction.
     */
    @SerializedName("quarter_screen_quality")
    private String quarterScreenQuality;
    @SerializedName("quarter_screen_width")
    private String quarterScreenWidth;
    @SerializedName("third_screen_quality")
    private String thirdScreenQuality;
    @SerializedName("third_screen_width")
    private String thirdScreenWidth;


    public String getFullScreenQuality() {
        return fullScreenQuality;
    }

    public String getFullScreenWidth() {
        return fullScreenWidth;
    }

    public String getHalfScreenQuality() {
        return halfScreenQuality;
    }

    public String getHalfScreenWidth() {
        return halfScreenWidth;
    }

    public String getHighQualityIncrement() {
        return highQualityIncrement;
    }

    public String getLowQualityIncrement() {
        return lowQualityIncrement;
    }

    public String getMediumQualityIncrement() {
        return mediumQualityIncrement;
    }

    public String getOverHighQualityIncrement() {
        return overHighQualityIncrement;
    }

    public String getQuarterScreenQuality() {
        return quarterScreenQuality;
    }

    public String getQuarterScreenWidth() {
        return quarterScreenWidth;
    }

    public String getThirdScreenQuality() {
        return thirdScreenQuality;
    }

    public String getThirdScreenWidth() {
        return thirdScreenWidth;
    }

    /**
     * Only the quality and increment fields have setters, so code can override them after parsing
     * while widths stay as parsed.
     */
    public void setFullScreenQuality(String fullScreenQuality) {
        this.fullScreenQuality = fullScreenQuality;
    }

    public void setHalfScreenQuality(String halfScreenQuality) {
        this.halfScreenQuality = halfScreenQuality;
    }

    public void setHighQualityIncrement(String highQualityIncrement) {
        this.highQualityIncrement = highQualityIncrement;
    }

    public void setLowQualityIncrement(String lowQualityIncrement) {
        this.lowQualityIncrement = lowQualityIncrement;
    }

    public void setMediumQualityIncrement(String mediumQualityIncrement) {
        this.mediumQualityIncrement = mediumQualityIncrement;
    }

    public void setOverHighQualityIncrement(String overHighQualityIncrement) {
        this.overHighQualityIncrement = overHighQualityIncrement;
    }

    public void setQuarterScreenQuality(String quarterScreenQuality) {
        this.quarterScreenQuality = quarterScreenQuality;
    }

    public void setThirdScreenQuality(String thirdScreenQuality) {
        this.thirdScreenQuality = thirdScreenQuality;
    }
}
