/*
 * Callbacks from option rows, carrying the picked option's code and the typed detail text.
 */
package com.valdanor.station.biztools.personal;

public interface EvaluationListener {
    void onCodeSelected(int code);

    void onDetailChanged(String detail);

}
