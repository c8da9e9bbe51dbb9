/*
 * Mutable result record filled by OcrEngine: shelfCode, codeString or text depending on the path,
 * with ocrResult holding the engine's full output. timings starts as a concurrent map, so entries
 * can be added from several threads; timestamps starts null.
 */
package com.valdanor.station.biztools.ocr;

import android.graphics.Bitmap;

import com.dorridex.station.OcrResult;
import com.valdanor.station.biztools.image.ImageItem2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScanResult2 {
    public String shelfCode = null;
    public String codeString = null;
    public String text;
    public String rawText = null;

    public boolean valid;

    public Bitmap bitmap;

    public Map<String, Long> timings = new ConcurrentHashMap<>();
    public List<Long> timestamps;

    public OcrResult ocrResult;

    public int count = 0;

    public ImageItem2 image;

    public boolean flag = false;
    public ArrayList<Integer> codes = new ArrayList<>();

    public String label;

    public double score = 0;

    public String subText;

}
