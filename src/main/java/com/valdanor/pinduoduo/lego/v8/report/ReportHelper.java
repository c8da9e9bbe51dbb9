/*
 * Forwards image and request events to the DebugRegistry singleton, which drops them when no debug
 * bridge exists, and supplies sequential ids and second-based durations.
 */
package com.valdanor.pinduoduo.lego.v8.report;

import java.util.Map;

public class ReportHelper {
    private static int sequence = 100;

    /**
     * Ids count up from 29503.100 to 29503.101 and onward, through one static counter that is
     * never reset.
     */
    public static String nextId(){
        String id = "29503." + sequence;
        sequence++;
        return id;
    }

    public static float elapsedSeconds(long cur, long start){
        // Divides a millisecond difference by 1000; for example, cur 2500 and start 1000 give 1.5,
        // and a start after cur gives a negative value.
        return ((float) (cur - start)) / 1000f;
    }

    public static void reportImg(int templateVersion, String url, String imgId, long startTimeMs, float smallImgEndTs, String error){
        DebugRegistry.getInstance().sendImgLog(templateVersion, url, imgId, startTimeMs, smallImgEndTs, error);
    }

    public static void reportRequestSend(String url, long startTimeMs, float signTs, String requestId){
        DebugRegistry.getInstance().requestOnSend(url, startTimeMs, signTs, requestId);
    }

    public static void reportRequestSuccess(String url, long startTimeMs, float signTs, Map<String, String> requestHeader, String requestId){
        DebugRegistry.getInstance().requestOnSuccess(url, startTimeMs, signTs, requestHeader, requestId);
    }

    public static void reportRequestFail(String url, long startTimeMs, float signTs, String errMsg, String code) {
        DebugRegistry.getInstance().requestOnFail(url, startTimeMs, signTs, errMsg, code);
    }
}
