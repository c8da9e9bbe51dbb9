/*
 * Implements the list lifecycle callbacks with empty bodies. The constructor ignores both
 * arguments, so attach, detach and track changes have no effect.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.support.v7.widget.RecyclerView;

public class EmptyListLifecycleListener implements ListLifecycleListener {

  public EmptyListLifecycleListener(RecyclerView recyclerView, ListHost host) {

  }

  @Override
  public void onAttach() {

  }

  @Override
  public void onDetach() {

  }

  @Override
  public void setNewTrack(boolean useNewTrack) {

  }
}
