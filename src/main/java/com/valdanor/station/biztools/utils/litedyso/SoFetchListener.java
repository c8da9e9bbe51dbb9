/*
 * Receives the library name once a check finds it ready.
 */
package com.valdanor.station.biztools.utils.litedyso;

public interface SoFetchListener {
    void onSoFetched(String soName);
}
