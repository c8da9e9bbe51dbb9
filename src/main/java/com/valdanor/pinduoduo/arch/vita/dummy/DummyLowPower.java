/*
 * Always reports that the app is not in low-power mode. The setter and listener methods do
 * nothing, so that answer never changes and no listener is ever notified.
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import com.valdanor.pinduoduo.arch.vita.module.LowPower;

public class DummyLowPower implements LowPower {

  @Override
  public boolean isLowPower() {
    return false;
  }

  @Override
  public void setAppLowPower(boolean isLowPower) {

  }

  @Override
  public void addListener(Listener listener) {

  }

  @Override
  public void removeListener(Listener listener) {

  }
}
