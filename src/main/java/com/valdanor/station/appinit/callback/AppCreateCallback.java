/*
 * Callback that hands the Application object to an implementer through onAppCreate.
 */
package com.valdanor.station.appinit.callback;

import android.app.Application;

public interface AppCreateCallback {

    void onAppCreate(Application application);
}
