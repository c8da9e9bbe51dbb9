/*
 * Holds a customer's flags and string tag map, together with an image uploader, an image wrapper
 * and an OCR monitor record. It has no behavior, so whoever creates it fills each field.
 */
package com.valdanor.station.push_repo.entity;

import com.valdanor.station.biztools.OcrMonitorEntity;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.push_repo.helper.ScanInImageUploader;

import java.util.Map;

public class CustomerState {
    public boolean primary;
    public boolean special;
    public boolean temporary;
    public Map<String, String> tags;
    public ScanInImageUploader handler;
    public ImageInfo2 extra;
    public OcrMonitorEntity monitor;

    public static class ImageInfo2 {
        public ImageItem2 image;
    }
}
