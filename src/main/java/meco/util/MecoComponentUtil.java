/*
 * Exposes version strings of InternalMeco's current component, with fixed fallbacks when no
 * component exists, plus two methods that return constants.
 */
package meco.util;

import android.content.Context;

import meco.core.InternalMeco;
import meco.core.component.MecoComponent;

public class MecoComponentUtil {
private static final String TAG = "Meco.MecoComponentUtil";

/**
 * Returns 0 no matter what state the component is in.
 */
public static long initTime() {
  return 0;
}

public static String getCoreVersion(Context context) {
  MecoComponent mecoComponent = InternalMeco.getInstance().getComponent();
  return mecoComponent != null ? mecoComponent.getVersion() : "0.0.0.0";
}

  public static String getChromiumVersion(Context context) {
    MecoComponent mecoComponent = InternalMeco.getInstance().getComponent();
    // This fallback has three parts, "0.0.0", unlike the core version's four.
    return mecoComponent != null ? mecoComponent.getChromiumVersion() : "0.0.0";
  }

public static boolean isNewMecoComponent() {
  // Returns false unconditionally.
  return false;
}
}
