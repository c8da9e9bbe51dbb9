package com.valdanor.pinduoduo.config.impl;

import com.valdanor.station.util.NativeLoader;

public class Security {

  static {
    NativeLoader.load("configImpl");
  }

  public static native String getString(int i);
}
