package com.valdanor.pinduoduo.arch.vita.dummy;

import android.content.SharedPreferences;

import com.valdanor.pinduoduo.arch.vita.DummySharePreference;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements IVitaMMKV by forwarding writes to a DummySharePreference held in sp, while reads
 * never consult it. The put, remove, clear, commit and apply calls forward to sp, and edit returns
 * sp itself as the Editor. Every getter returns a fixed value (0, false, "", or an empty set, map
 * or array), whatever was stored and whatever default the caller passed.
 */
public class DummyVitaMMKV implements IVitaMMKV {

  /**
   * A single editor instance per DummyVitaMMKV, shared by edit and all the write methods.
   */
  private DummySharePreference sp = new DummySharePreference();

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // The defaultValue argument is ignored; a new empty set is returned each time.
        return new HashSet<>();
    }


  @Override
  public Set<String> getStringSet(String key) {
    return new HashSet<>();
  }

  @Override
  public SharedPreferences.Editor putString(String key, String value) {
    return sp.putString(key, value);
  }

  @Override
  public SharedPreferences.Editor putStringSet(String key, Set<String> value) {
    return sp.putStringSet(key, value);
  }

  @Override
  public SharedPreferences.Editor putInt(String key, int value) {
    return sp.putInt(key, value);
  }

  @Override
  public SharedPreferences.Editor putLong(String key, long value) {
    return sp.putLong(key, value);
  }

  @Override
  public SharedPreferences.Editor putFloat(String key, float value) {
    return sp.putFloat(key, value);
  }

  @Override
  public SharedPreferences.Editor putBoolean(String key, boolean value) {
    return sp.putBoolean(key, value);
  }

  @Override
  public SharedPreferences.Editor remove(String key) {
    return sp.remove(key);
  }

  @Override
  public SharedPreferences.Editor clear() {
    return sp.clear();
  }

  @Override
  public Map<String, ?> getAll() {
    return new HashMap<>();
  }

  @Override
  public SharedPreferences.Editor edit() {
    // Returns the same sp object that the put methods use, so chained edits all go to one object.
    return sp;
  }

  @Override
  public boolean commit() {
    return sp.commit();
  }

  @Override
  public void apply() {
    sp.apply();
  }

  /**
   * The listener is not stored, so no change callback ever fires.
   */
  @Override
  public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {}

  @Override
  public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {}

  @Override
  public boolean contains(String key) {
    // Reports false even right after putString with the same key, because writes are never read
    // back.
    return false;
  }

  @Override
  public String[] getAllKeys() {
    return new String[0];
  }

  @Override
  public boolean getBoolean(String key) {
    return false;
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    // The defaultValue is ignored: getBoolean("k", true) returns false.
    return false;
  }

  @Override
  public float getFloat(String key) {
    return 0;
  }

  @Override
  public float getFloat(String key, float defaultValue) {
    return 0;
  }

  @Override
  public int getInt(String key) {
    return 0;
  }

  @Override
  public int getInt(String key, int defaultValue) {
    // Returns 0 rather than defaultValue, so getInt("k", 5) gives 0.
    return 0;
  }

  @Override
  public long getLong(String key) {
    return 0;
  }

  @Override
  public long getLong(String key, long defaultValue) {
    return 0;
  }

  @Override
  public String getString(String key) {
    return "";
  }

  @Override
  public String getString(String key, String defaultValue) {
    // Returns "" rather than defaultValue or null, so callers checking for null will not see a
    // missing key.
    return "";
  }

  @Override
  public int importFromSharedPreferences(SharedPreferences preferences) {
    // Reports 0 entries imported, and the given preferences are not read.
    return 0;
  }
}
