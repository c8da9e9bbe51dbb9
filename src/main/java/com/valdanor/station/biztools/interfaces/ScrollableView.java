/*
 * Lets callers ask whether a view is scrolled to its bottom; scroll listening and enabling default
 * to no-ops, and the offset defaults to 0.
 */
package com.valdanor.station.biztools.interfaces;

import android.view.View;

public interface ScrollableView {
  boolean isAtBottom();

  default void setScrollListener(View.OnScrollChangeListener listener) {}

  default int getScrollOffset() {
    return 0;
  }

  default void setScrollEnabled(boolean enabled) {}

}
