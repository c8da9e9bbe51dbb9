/*
 * Receives chat index selections; item-change and reset notifications are optional no-ops by
 * default.
 */
package com.valdanor.station.biztools.interfaces;

public interface ChatEventListener {
  void onIndexSelected(int index);

  default void onItemChanged(int index, boolean changeRecognize) {

  }

  default void onReset() {

  }
}
