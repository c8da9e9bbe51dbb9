/*
 * Holds the spacing, row and alignment settings for TagCloudLayout. Values start from the field
 * defaults, and the two-argument constructor overrides them from the TagCloudLayout styleable
 * attributes; the layout then copies them out through the getters.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.valdanor.station.R;

public class TagCloudConfig {
    /**
     * Spacings are in pixels, and each default applies only when its XML attribute is absent.
     */
    private int lineSpacing = 5;
    private int tagSpacing = 10;
    private int minLines = 3;
    private boolean flexible = false;
    /**
     * With no maxLines attribute there is no row limit.
     */
    private int maxLines = Integer.MAX_VALUE;
    private String align = "left";
    /**
     * TagCloudLayout uses this flag to turn off item clicks.
     */
    private boolean singleLine = false;

    public TagCloudConfig() {
    }

    public TagCloudConfig(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagCloudLayout);
        try {
            lineSpacing = a.getDimensionPixelSize(R.styleable.TagCloudLayout_lineSpacing, lineSpacing);
            tagSpacing = a.getDimensionPixelSize(R.styleable.TagCloudLayout_tagSpacing, tagSpacing);
            minLines = a.getInteger(R.styleable.TagCloudLayout_minLines, minLines);
            flexible = a.getBoolean(R.styleable.TagCloudLayout_flexible, flexible);
            singleLine = a.getBoolean(R.styleable.TagCloudLayout_singleLine, singleLine);
            maxLines = a.getInteger(R.styleable.TagCloudLayout_maxLines, maxLines);
            // getString returns null when the attribute is missing, so align then becomes null
            // instead of left; TagCloudLayout treats null as left.
            align = a.getString(R.styleable.TagCloudLayout_align);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getTagSpacing() {
        return tagSpacing;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public String getAlign() {
        return align;
    }

    public boolean isSingleLine() {
        return singleLine;
    }
}
