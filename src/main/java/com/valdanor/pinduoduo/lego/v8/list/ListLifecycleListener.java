/*
 * Callbacks a list view forwards on window attach and detach, plus a flag set through setNewTrack.
 */
package com.valdanor.pinduoduo.lego.v8.list;

public interface ListLifecycleListener {

  void onAttach();

  void onDetach();

  void setNewTrack(boolean useNewTrack);
}
