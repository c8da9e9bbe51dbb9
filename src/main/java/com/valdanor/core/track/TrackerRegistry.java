/*
 * Records the provider class that ITracker builds on first use; registration counts only if it
 * happens before ITracker first builds a provider.
 */
package com.valdanor.core.track;

import com.valdanor.core.track.impl.TrackerProvider;

public class TrackerRegistry {

  public static void register(Class<? extends TrackerProvider> provider) {
    ITracker.getInstance().setImplClass(provider);
  }
}
