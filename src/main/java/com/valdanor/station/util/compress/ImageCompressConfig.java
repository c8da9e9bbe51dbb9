/*
 * Holds the image compression settings under Gson serialized names, so a JSON object can fill it;
 * any key it lacks keeps the field's initial value. ImageCompressProcessor reads these settings on
 * each call. The first pass uses limitResolution and compressQuality. A second pass uses
 * subLimitResolution and subCompressQuality when the output exceeds limitFileLength. allowSizeOver
 * and forceCompress decide whether an oversized result is accepted. The format is stored as an int
 * and turned into a Bitmap.CompressFormat only when read.
 */
package com.valdanor.station.util.compress;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class ImageCompressConfig {
    /**
     * Stored values for compressFormat; getCompressFormat maps each one to a
     * Bitmap.CompressFormat.
     */
    public static final int COMPRESS_FORMAT_JPEG = 0;
    public static final int COMPRESS_FORMAT_PNG = 1;
    public static final int COMPRESS_FORMAT_WEBP = 2;
    /**
     * In decodeScaled, NEAR and BOTH set inSampleSize from the SampleSizeCalculator. BILINEAR and
     * BOTH then shrink any remaining oversize with a filtered Matrix scale.
     */
    public static final int SAMPLE_POLICY_NEAR = 0; // 最近邻采样
    public static final int SAMPLE_POLICY_BILINEAR = 1; // 双线性采样
    public static final int SAMPLE_POLICY_BOTH = 2; // 最近邻采样 + 双线性采样
    /**
     * Holds one of the COMPRESS_FORMAT_ values. Any other number is read back as JPEG.
     */
    @SerializedName("compress_format")
    private int compressFormat = COMPRESS_FORMAT_JPEG;
    @SerializedName("is_keep_exif")
    @Deprecated
    private boolean isKeepExif = false;
    @SerializedName("save_exif_way")
    private int saveExifWay = 0;
    /**
     * Passed as the 0–100 quality to Bitmap.compress on the first pass; PNG ignores it.
     */
    @SerializedName("compress_quality")
    private int compressQuality = 75;
    /**
     * Longest edge in pixels allowed on the first pass. An image with both sides strictly below it
     * is decoded at full size.
     */
    @SerializedName("limit_resolution")
    private int limitResolution = 1920;
    /**
     * Long-edge limit used when the first encoding is over limitFileLength; it is applied to the
     * source again, not to the first result.
     */
    @SerializedName("sub_limit_resolution")
    private int subLimitResolution = 1280;
    @SerializedName("sub_compress_quality")
    private int subCompressQuality = 60;
    /**
     * Byte limit on the encoded output, 300 * 1024 = 307200 bytes by default, compared with the
     * encoded array's length.
     */
    @SerializedName("limit_file_length")
    private long limitFileLength = 300 * 1024;
    /**
     * When true, images already below limitResolution are still passed through
     * BitmapScaleUtil.scale to that limit.
     */
    @SerializedName("is_match_limit_resolution")
    private boolean isMatchLimitResolution = false;
    /**
     * When true, an oversized first encoding skips the second pass and is never rejected.
     */
    @SerializedName("allow_size_over")
    private boolean allowSizeOver = false;
    @SerializedName("sample_policy")
    private int samplePolicy = SAMPLE_POLICY_BILINEAR;
    @SerializedName("business_id")
    private String businessId;
    /**
     * Read from the JSON key exactly as spelled here. Renaming the key stops existing configs from
     * filling this field, which defaults to 0.
     */
    @SerializedName("caculate_policy")
    private int compressPolicy;
    @SerializedName("remove_exif_by_backend")
    private boolean removeExifByBackEnd = true;
    private String compressSavePath;
    /**
     * When true, bytes still over limitFileLength after the second pass are returned instead of
     * being rejected.
     */
    @SerializedName("force_compress")
    private boolean forceCompress = false;

    public String getBusinessId() {
        return businessId;
    }

    /**
     * Example: 2 gives WEBP, 1 gives PNG, and 0 or any unknown value such as 7 gives JPEG.
     */
    public Bitmap.CompressFormat getCompressFormat() {
        Bitmap.CompressFormat outputFormat;
        switch (compressFormat) {
            case COMPRESS_FORMAT_PNG:
                outputFormat = Bitmap.CompressFormat.PNG;
                break;
            case COMPRESS_FORMAT_WEBP:
                outputFormat = Bitmap.CompressFormat.WEBP;
                break;
            case COMPRESS_FORMAT_JPEG:
            default:
                outputFormat = Bitmap.CompressFormat.JPEG;
        }
        return outputFormat;
    }

    public int getCompressPolicy() {
        return compressPolicy;
    }

    public int getCompressQuality() {
        return compressQuality;
    }

    public String getCompressSavePath() {
        return compressSavePath;
    }

    public long getLimitFileLength() {
        return limitFileLength;
    }

    public int getLimitResolution() {
        return limitResolution;
    }

    public int getSamplePolicy() {
        return samplePolicy;
    }

    public int getSaveExifWay() {
        return saveExifWay;
    }

    public int getSubCompressQuality() {
        return subCompressQuality;
    }

    public int getSubLimitResolution() {
        return subLimitResolution;
    }

    public boolean isAllowSizeOver() {
        return allowSizeOver;
    }

    public boolean isForceCompress() {
        return forceCompress;
    }

    public boolean isKeepExif() {
        return isKeepExif;
    }

    public boolean isMatchLimitResolution() {
        return isMatchLimitResolution;
    }

    public boolean isRemoveExifByBackEnd() {
        return removeExifByBackEnd;
    }

    public void setAllowSizeOver(boolean allowSizeOver) {
        this.allowSizeOver = allowSizeOver;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setCompressFormat(int compressFormat) {
        this.compressFormat = compressFormat;
    }

    public void setCompressPolicy(int compressPolicy) {
        this.compressPolicy = compressPolicy;
    }

    public void setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
    }

    public void setCompressSavePath(String compressSavePath) {
        this.compressSavePath = compressSavePath;
    }

    public void setForceCompress(boolean forceCompress) {
        this.forceCompress = forceCompress;
    }

    public void setKeepExif(boolean keepExif) {
        isKeepExif = keepExif;
    }

    public void setLimitFileLength(long limitFileLength) {
        this.limitFileLength = limitFileLength;
    }

    public void setLimitResolution(int limitResolution) {
        this.limitResolution = limitResolution;
    }

    public void setMatchLimitResolution(boolean matchLimitResolution) {
        isMatchLimitResolution = matchLimitResolution;
    }

    public void setRemoveExifByBackEnd(boolean removeExifByBackEnd) {
        this.removeExifByBackEnd = removeExifByBackEnd;
    }

    public void setSamplePolicy(int samplePolicy) {
        this.samplePolicy = samplePolicy;
    }

    public void setSaveExifWay(int saveExifWay) {
        this.saveExifWay = saveExifWay;
    }

    public void setSubCompressQuality(int subCompressQuality) {
        this.subCompressQuality = subCompressQuality;
    }

    public void setSubLimitResolution(int subLimitResolution) {
        this.subLimitResolution = subLimitResolution;
    }

    @Override
    public String toString() {
        // Lists only some fields; format, sample policy, sub-stage values and save path are not
        // printed.
        return "ImageCompressConfig  businessId " + businessId + " isKeepExif " + isKeepExif + " compressQuality " + compressQuality + " allowSizeOver " + allowSizeOver +
                " limitFileLength " + limitFileLength + " limitResolution " + limitResolution + " isMatchLimitResolution " + isMatchLimitResolution +
                " saveExifWay " + saveExifWay;
    }
}
