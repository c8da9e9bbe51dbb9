/*
 * Implemented by a host to receive the goods list's boolean load state.
 */
package com.valdanor.station.biztools.commodity.ui;

public interface LoadStateListener {

    public void onLoadingChanged(boolean isLoadingSuccess);

}
