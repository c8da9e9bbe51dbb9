/*
 * Holds a scanned string together with a phone number, both set at construction.
 */
package com.valdanor.station.biztools.pda;

public class PdaScanResult {
    //扫描结果
    public String scanStr;
    public String tel;

    public PdaScanResult(String scanStr, String tel) {
        this.scanStr = scanStr;
        this.tel = tel;
    }
}
