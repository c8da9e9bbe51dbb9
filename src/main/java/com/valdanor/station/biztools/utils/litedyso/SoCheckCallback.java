/*
 * Steps a library check exposes: start, report fields, and finish.
 */
package com.valdanor.station.biztools.utils.litedyso;

public interface SoCheckCallback {

    void setSoVersion(String soVersion);

    void finishCheck();

    void setDialogShown(boolean dialogShown);

    void startCheck();
}
