/*
 * Plain mutable holder for one scan call's outcome: the success flag, returned image data,
 * monitoring entity, request params and the uploader used, with no behaviour of its own.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.rural_scan_component.utils.RuralImageUploader;

import java.util.Map;

public class RuralScanResultEntity {

    /**
     * API 调用是否成功.
     */
    public boolean success;

    public ScanImageData response;
    public RuralOcrMonitorEntity monitorEntity;
    public Map<String, String> params;

    public RuralImageUploader helper;

    public static class ScanImageData {
        public ImageItem2 data;
    }
}
