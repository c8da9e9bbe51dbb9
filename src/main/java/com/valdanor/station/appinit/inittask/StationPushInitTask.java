/*
 * Starts the station push module at app creation by handing the application to PushController.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.station_push.PushController;

public class StationPushInitTask implements AppCreateCallback {
  @Override
  public void onAppCreate(Application application) {
    PushController.initPush(application);
  }
}
