/*
 * Holds one filter entry that Gson can fill from the JSON keys filter_url, filter_name,
 * filter_local_path, filter_alpha and filter_sample_url. Alongside those it keeps a local sample
 * image id, a chosen flag and a type, where 0 marks a LUT filter and 1 the original picture. The
 * constructors pick the type from whether a LUT uri is given, and getType forces 1 whenever that
 * uri is empty. equals and hashCode use only the LUT uri and the name.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class FilterModel {

    @SerializedName("filter_url")
    private String mFilterLutUri;
    @SerializedName("filter_name")
    private String mFilterName;
    @SerializedName("filter_local_path")
    private String mFilterLocalPath;

    // filter alpha
    @SerializedName("filter_alpha")
    private float mFilterAlpha = 1.0f;

    // 0 for lut, 1 for origin
    private int mType = 1;

    // image resource id
    private int mSampleImageResId;
    @SerializedName("filter_sample_url")
    private String mFilterSampleUrl;
    /**
     * New models start as chosen.
     */
    private boolean mIsChosen = true;


    public FilterModel() {
    }

    /**
     * Name-only models are type 1, the original picture with no LUT.
     */
    public FilterModel(String mFilterName, int mSampleImageResId) {
        this.mFilterName = mFilterName;
        this.mType = 1;
        this.mSampleImageResId = mSampleImageResId;
    }

    /**
     * Passing a LUT uri makes the model type 0, but getType still reports 1 if that uri is empty.
     */
    public FilterModel(String mFilterLutUri, int mSampleImageResId, String mFilterName) {
        this.mFilterLutUri = mFilterLutUri;
        this.mFilterName = mFilterName;
        this.mType = 0;
        this.mSampleImageResId = mSampleImageResId;
    }

    /**
     * Same as the three-argument form, with a local path added.
     */
    public FilterModel(String mFilterLocalPath, String mFilterLutUri, int mSampleImageResId, String mFilterName) {
        this.mFilterLocalPath = mFilterLocalPath;
        this.mFilterLutUri = mFilterLutUri;
        this.mFilterName = mFilterName;
        this.mType = 0;
        this.mSampleImageResId = mSampleImageResId;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public void setFilterName(String mFilterName) {
        this.mFilterName = mFilterName;
    }

    public String getFilterLutUri() {
        return mFilterLutUri;
    }

    public void setFilterLutUri(String mFilterLutUri) {
        this.mFilterLutUri = mFilterLutUri;
    }

    public String getFilterLocalPath() {
        return mFilterLocalPath;
    }

    public void setFilterLocalPath(String mFilterLocalPath) {
        this.mFilterLocalPath = mFilterLocalPath;
    }

    public float getFilterAlpha() {
        return mFilterAlpha;
    }

    public void setFilterAlpha(float mFilterAlpha) {
        this.mFilterAlpha = mFilterAlpha;
    }

    /**
     * The type is derived on read and written back: with a null or empty LUT uri it reports 1 even
     * after setType(0), while a non-empty uri returns whatever type was last stored.
     */
    public int getType() {
        if (TextUtils.isEmpty(mFilterLutUri)) {
            this.mType = 1;
        }
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public int getSampleImageResId() {
        return mSampleImageResId;
    }

    public void setSampleImageResId(int mSampleImageResId) {
        this.mSampleImageResId = mSampleImageResId;
    }

    public boolean isChosen() {
        return mIsChosen;
    }

    public void setChosen(boolean chosen) {
        mIsChosen = chosen;
    }

    public String getFilterSampleUrl() {
        return mFilterSampleUrl;
    }

    public void setFilterSampleUrl(String mFilterSampleUrl) {
        this.mFilterSampleUrl = mFilterSampleUrl;
    }

    /**
     * Hash is derived from the LUT uri and name, matching the fields compared in equals.
     */
    @Override
    public int hashCode() {
        int result = mFilterLutUri != null ? mFilterLutUri.hashCode() : 0;
        result = 31 * result + (mFilterName != null ? mFilterName.hashCode() : 0);
        return result;
    }

    /**
     * Only the uri and name are printed; SlideGpuFilterGroup logs this string whenever it builds a
     * filter.
     */
    @Override
    public String toString() {
        return " FilterLutUri: " + mFilterLutUri + " FilterName: " + mFilterName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FilterModel) {
            FilterModel model = (FilterModel) obj;
            // TextUtils.equals treats two nulls as equal, so two models with no uri and the same
            // name compare equal. Path, alpha, type, sample data and the chosen flag are ignored.
            return TextUtils.equals(model.getFilterLutUri(), this.getFilterLutUri()) && TextUtils.equals(model.getFilterName(), this.getFilterName());
        }
        return false;
    }
}
