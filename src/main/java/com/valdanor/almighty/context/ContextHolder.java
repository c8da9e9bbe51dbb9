/*
 * Keeps one static Android Context, and getContext returns null until setContext is called.
 */
package com.valdanor.almighty.context;

import android.content.Context;

public class ContextHolder {

  private static Context context;

  public static void setContext(Context ctx) {
    context = ctx;
  }

  public static Context getContext() {
    return context;
  }
}
