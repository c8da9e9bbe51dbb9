/*
 * Always reports the app as being in the foreground. The setter and listener methods do nothing,
 * so that answer never changes and no listener is ever notified.
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import com.valdanor.pinduoduo.arch.vita.IForeground;

public class DummyForeground implements IForeground {

  @Override
  public boolean isForeground() {
    return true;
  }

  @Override
  public void setForeground(boolean isForeground) {

  }

  @Override
  public void addListener(Listener listener) {

  }

  @Override
  public void removeListener(Listener listener) {

  }
}
