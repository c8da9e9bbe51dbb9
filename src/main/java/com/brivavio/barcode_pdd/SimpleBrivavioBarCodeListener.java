/*
 * Lets a listener implement only onResult(String) by giving onKeyEvent an empty body; the
 * two-argument onResult is a separate empty overload.
 */
package com.brivavio.barcode_pdd;

public abstract class SimpleBrivavioBarCodeListener implements BrivavioBarCodeListener {

    @Override
    public void onKeyEvent(int keyCode, int action) {
        // 默认空实现
    }

    public void onResult(String result, String imgName) {
        // 默认空实现
    }
}
