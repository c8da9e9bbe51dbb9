/*
 * Shape of the JSON sent to onResult: a success flag, error code and message, and on success the
 * code, image path, four [x, y] corners and three timestamps.
 */
package com.brivavio.barcode_pdd.bean;

public class BarcodeBean {

    public String errorMsg;
    public int errorCode;
    public boolean success;
    public BarcodeDetailsBean result;

    public static class BarcodeDetailsBean {
        public String code;
        public String imageUrl;
        public LocationBean location;
        public long[] duration;
    }

    public static class LocationBean {
        public int[] topLeft;
        public int[] topRight;
        public int[] bottomRight;
        public int[] bottomLeft;
    }
}
