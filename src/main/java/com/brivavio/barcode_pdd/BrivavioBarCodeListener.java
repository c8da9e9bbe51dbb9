package com.brivavio.barcode_pdd;

/**
 * 扫码监听
 */
public interface BrivavioBarCodeListener {
    /**
     * 当扫到条形码时，就会回调这里
     * @param result 扫码结果
     */
    void onResult(String result);

    /**
     * 条形码按键事件监听
     * @param keyCode 按键code值
     * @param action 按键状态 ACTION_DOWN = 0（按键按下）；ACTION_UP = 1（按键抬起）
     */
    void onKeyEvent(int keyCode, int action);
}
