/*
 * Carrier handed to MultiResultLayer.setData. It holds the captured bitmap, an optional subtitle,
 * mobile position rectangles with optional per-position rotations, and the parsed customer
 * candidates.
 */
package com.valdanor.station.push_repo.multi_result;

import android.graphics.Bitmap;

import com.valdanor.station.push_repo.entity.OcrParseEntity;

import java.util.List;

public class MultiResultData {
    public Bitmap bitmap;
    public String ocr_mobile_sub_title;
    public List<int[]> phonePositionList;
    public List<Integer> positionDegreeList;
    public List<OcrParseEntity> customerList;
}
