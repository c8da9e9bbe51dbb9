package com.valdanor.pinduoduo.kv;

/**
 * loadLibrary is always asked for "mmkv". isAllowed returning false makes the factory use
 * SharedPreferences instead.
 */
public interface MMKVHost {
   void loadLibrary(String filename);
   boolean isAllowed();
}
