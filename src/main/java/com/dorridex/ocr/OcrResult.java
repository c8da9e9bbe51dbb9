/*
 * Plain result holder returned by PhoneOcr's native recognition calls; fields are public, unset
 * lists stay null, and waybill and shelf codes default to empty strings.
 */
package com.dorridex.ocr;

import java.util.ArrayList;

public class OcrResult {
    public ArrayList<String> phoneList;
    public ArrayList<int[]> phonePositionList;
    public String logInfo;
    public String extraInfo;
    public String waybillCode = "";
    public String shelfCode = "";
    public boolean stopFlag = false;
    public String ocrTexts;
    public ArrayList<float[]> phoneConfidenceList;
    public ArrayList<String> uploadImgList;
    public String extraParam;
}
