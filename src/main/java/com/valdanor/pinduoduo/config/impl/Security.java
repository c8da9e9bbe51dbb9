/*
 * Loads the configImpl native library when the class initializes. getString then maps an int to a
 * string in native code.
 */
package com.valdanor.pinduoduo.config.impl;

import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.base.AppContextProvider;

public class Security {

  static {
    PddSoLoader.loadLibrary(AppContextProvider.getContext(), "configImpl");
  }

  public static native String getString(int i);
}
