/*
 * Carries side data between elements: a frame size, an optional timestamp, and two string-keyed
 * maps, one of float parameters and one of string extras. The nested classes hold shared integer
 * codes and flags for use alongside it. Each constructor fills only what it is given, and the
 * fields it leaves out stay at zero or at fresh empty maps.
 */
package com.valdanor.video_record_core.base.data;

import java.util.HashMap;
import java.util.Map;

public class ElementData {

    /**
     * These fields are public static but not final, so any code can reassign a code for every
     * reader. Because they are not constants, they also cannot be used as switch case labels.
     */
    public static class ErrorCode {

        public static int Code602 = 602;
        public static int Code603 = 603;
        public static int Code604 = 604;
        public static int Code605 = 605;
        public static int Code606 = 606;

        public static int CodeNeg1001 = -1001;
        public static int CodeNeg1002 = -1002;
        public static int CodeNeg1003 = -1003;
        public static int CodeNeg1004 = -1004;
        public static int CodeNeg1005 = -1005;

        public static int CodeNeg2001 = -2001;
        public static int CodeNeg2002 = -2002;

        public static int CodeNeg3001 = -3001;
        public static int CodeNeg3002 = -3002;
        public static int CodeNeg3003 = -3003;
        public static int CodeNeg3004 = -3004;
        public static int CodeNeg3005 = -3005;
        public static int CodeNeg3006 = -3006;
        public static int CodeNeg3007 = -3007;
        public static int CodeNeg3008 = -3008;

        public static int CodeNeg4001 = -4001;
        public static int CodeNeg4002 = -4002;
        public static int CodeNeg4003 = -4003;
        public static int CodeNeg4004 = -4004;
        public static int CodeNeg4005 = -4005;
        public static int CodeNeg4006 = -4006;
        public static int Code101 = 101;
        public static int Code1102 = 1102;
        public static int Code1103 = 1103;
        public static int Code1104 = 1104;
        public static int Code1201 = 1201;
        public static int Code1202 = 1202;
        public static int Code11 = 11;
        public static int Code12 = 12;
        public static int CodeNeg4007 = -4007;
        public static int CodeNeg4008 = -4008;
        public static int CodeNeg4009 = -4009;
        public static int CodeNeg4010 = -4010;
        public static int CodeNeg4011 = -4011;
        public static int CodeNeg4012 = -4012;
        public static int CodeNeg4013 = -4013;

        public static int CodeNeg5001 = -5001;
        public static int CodeNeg5002 = -5002;
        public static int CodeNeg5003 = -5003;
        public static int CodeNeg5004 = -5004;
        public static int CodeNeg5005 = -5005;
        public static int CodeNeg5006 = -5006;
        public static int CodeNeg5007 = -5007;
        public static int CodeNeg5008 = -5008;
        public static int CodeNeg5009 = -5009;
        public static int CodeNeg5010 = -5010;

        public static int CodeNeg6001 = -6001;
        public static int CodeNeg6002 = -6002;
        public static int CodeNeg6003 = -6003;
        public static int CodeNeg6004 = -6004;
        public static int CodeNeg6005 = -6005;
        public static int CodeNeg6006 = -6006;
        public static int CodeNeg6007 = -6007;
        public static int CodeNeg6008 = -6008;
        public static int Code1101 = 1101;
        public static int Code102 = 102;
        public static int Code103 = 103;
        public static int Code104 = 104;
        public static int Code201 = 201;
        public static int Code202 = 202;
        public static int Code301 = 301;
        public static int Code302 = 302;
        public static int Code303 = 303;
        public static int Code304 = 304;
        public static int Code305 = 305;
        public static int Code401 = 401;
        public static int Code402 = 402;
        public static int Code403 = 403;
        public static int Code405 = 405;
        public static int Code406 = 406;
        public static int Code407 = 407;
        public static int Code501 = 501;
        public static int Code502 = 502;
        public static int Code503 = 503;
        public static int Code504 = 504;
        public static int Code505 = 505;
        public static int Code506 = 506;
        public static int Code507 = 507;
        public static int Code508 = 508;
        public static int Code601 = 601;
    }

    /**
     * Uses the same non-final static pattern as ErrorCode, with values 1 through 8.
     */
    public static class StateFlag {

        public static int Flag1 = 1;
        public static int Flag2 = 2;
        public static int Flag3 = 3;
        public static int Flag4 = 4;
        public static int Flag5 = 5;
        public static int Flag6 = 6;
        public static int Flag7 = 7;
        public static int Flag8 = 8;
    }

    /**
     * Zero unless the three-argument timestamp constructor is used, and no setter exists.
     */
    private long timestamp;
    private int width;
    private int height;
    /**
     * Both maps start empty, so getParams and getExtras return non-null unless setParams has been
     * given null.
     */
    private Map<String, Float> params = new HashMap<>();
    private Map<String, String> extras = new HashMap<>();

    /**
     * Leaves timestamp at 0 and both maps empty.
     */
    public ElementData(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ElementData(int width, int height, long timestamp) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }

    /**
     * A null argument keeps the empty default map. A non-null map is stored by reference, so later
     * changes by the caller show up here. timestamp stays 0.
     */
    public ElementData(int width, int height, Map<String, Float> params,
                       Map<String, String> extras) {
        this.width = width;
        this.height = height;
        if (params != null) {
            this.params = params;
        }
        if (extras != null) {
            this.extras = extras;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the map as given, null included, with no copy.
     */
    public void setParams(Map<String, Float> params) {
        this.params = params;
    }

    /**
     * Returns the live map, so a caller that puts entries changes this object.
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, Float> getParams() {
        return params;
    }
}
