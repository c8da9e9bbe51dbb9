/*
 * String key-value store returned per channel by LegoHost.createMmkvProvider; writes finish
 * through commit, which reports a boolean, or through apply, which returns nothing.
 */
package com.valdanor.pinduoduo.lego.dependency;

public interface IMMKVProvider {

  String getString(String key);

  String getString(String key, String defaultValue);

  void putString(String key, String value);

  void remove(String key);

  void clear();

  boolean commit();

  void apply();

  boolean contains(String key);

  String[] getAllKeys();

  String getModuleID();
}
