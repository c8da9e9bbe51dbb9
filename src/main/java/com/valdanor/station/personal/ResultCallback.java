/*
 * Single-method callback that receives an integer result code and a string of data.
 */
package com.valdanor.station.personal;

public interface ResultCallback {

    void onResult(int resultCode, String data);
}
