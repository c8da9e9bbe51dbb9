/*
 * Declares the scanner API: opening and closing the device, starting and stopping scans and video,
 * reading and writing int parameters one at a time or as a SparseIntArray, fetching the last image
 * and barcode bounds, and registering callbacks. The constructor and every method throw a
 * RuntimeException, so any call on this class fails at run time.
 */
package com.brivavio.scanner;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseIntArray;

public class Scanner {


    /**
     * Package-private, so code outside this package cannot create a Scanner with new;
     * ScannerFactory, in the same package, declares the getScanner methods that return one.
     */
    Scanner(Context context) {
        throw new RuntimeException("Stub!");
    }

    public boolean open() {
        throw new RuntimeException("Stub!");
    }

    public void close() {
        throw new RuntimeException("Stub!");
    }

    public void startScan() {
        throw new RuntimeException("Stub!");
    }

    public void stopScan() {
        throw new RuntimeException("Stub!");
    }

    public int startVideo(int param) {
        throw new RuntimeException("Stub!");
    }

    public void stopVideo() {
        throw new RuntimeException("Stub!");
    }


    public void enable() {
        throw new RuntimeException("Stub!");
    }


    public void disable() {
        throw new RuntimeException("Stub!");
    }

    public boolean setParams(int index, int value) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Batch form of setParams; setAllParams and getAllParams also pass a SparseIntArray, which
     * maps int keys to int values.
     */
    public boolean setParams(SparseIntArray params) {
        throw new RuntimeException("Stub!");
    }

    public int getParams(int index) {
        throw new RuntimeException("Stub!");
    }

    public byte[] getLastImage() {
        throw new RuntimeException("Stub!");
    }

    public byte[] getLastImageByType(int iMgType) {
        throw new RuntimeException("Stub!");
    }

    public Point[] getBarcodeBoundsInLastImage() {
        throw new RuntimeException("Stub!");
    }

    public void setDecodeInfoCallBack(DecodeInfoCallBack callback) {
        throw new RuntimeException("Stub!");
    }

    public void setVideoCallBack(VideoCallBack callback) {
        throw new RuntimeException("Stub!");
    }

    public void setStatusCallBack(StatusCallBack callback) {
        throw new RuntimeException("Stub!");
    }

    public void setOCRTemplate(String template) {
        throw new RuntimeException("Stub!");
    }

    public SparseIntArray getAllParams() {
        throw new RuntimeException("Stub!");
    }

    public boolean setAllParams(SparseIntArray mSparseIntArray) {
        throw new RuntimeException("Stub!");
    }

    public SparseIntArray getSupportParams() {
        throw new RuntimeException("Stub!");
    }

    public String getScannerName() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Takes a DecodeInfoParcel, the Parcelable decode result declared in this package.
     */
    public boolean notifyDecodeInfo(DecodeInfoParcel info) {
        throw new RuntimeException("Stub!");
    }

}
