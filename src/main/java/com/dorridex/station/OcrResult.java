/*
 * Plain result holder returned by the native recognition methods of StationOcr; every field is
 * public, and only waybillCode, shelfCode and stopFlag start with set values (empty, empty,
 * false).
 */
package com.dorridex.station;

import java.util.ArrayList;

public class OcrResult {
    public String waybillCode = "";
    public String shelfCode = "";
    public int codeType;
    public String codeString;
    public String extraInfo;
    public boolean stopFlag = false;
    public ArrayList<String> phoneList;
    public ArrayList<int[]> phonePositionList;
    public ArrayList<float[]> phoneConfidenceList;
    public ArrayList<String> uploadImgList;
    public String ocrTexts;
    public String extraParam;
    public String logInfo;
}
