package com.valdanor.pinduoduo.lego.dependency;

/**
 * Key-value store handed out by LegoHost.getKeyValueStore; the interface only declares the
 * contract.
 */
public interface IMMKVProvider {

  String getString(String str);

  String getString(String str, String str2);

  void putString(String str, String str2);

  void remove(String str);

  void clear();

  boolean commit();

  void apply();

  boolean contains(String str);

  String[] getAllKeys();

  String getModuleID();
}
