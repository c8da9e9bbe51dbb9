package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.util.ArrayList;
import java.util.List;

/**
 * GC 黑名单，从配置读取，配置变更时重新加载。
 */
public class GcBlackList {
  private static volatile List<String> blackList = new ArrayList<>();
  private static boolean loaded;

  /**
   * 判断组件是否在名单中。
   *
   * @param compName 组件名
   * @return 是否在名单中
   */
  public static boolean isBlackListed(String compName) {
    // Empty or null names are never listed, so this skips loading the list.
    if (TextUtils.isEmpty(compName)) {
      return false;
    }
    List<String> list = getBlackList();
    if (list == null) {
      return false;
    }
    return list.contains(compName);
  }

  /**
   * The first call loads the list and registers for changes. The method is synchronized,
   * so concurrent first calls load and register only once.
   */
  private static synchronized List<String> getBlackList() {
    if (!loaded) {
      loadBlackList();
      VitaContext.getConfigCenter().registerConfigListener("component.vita_gc_black_list_comp", false,
          GcBlackList::onBlackListChanged);
      loaded = true;
    }
    // Returns a copy, so callers never see a list swapped or mutated by a later reload.
    return new ArrayList<>(blackList);
  }

  private static void loadBlackList() {
    // A missing config falls back to "[]", which parses to an empty list.
    String listJson = VitaContext.getConfigCenter().getConfiguration("component.vita_gc_black_list_comp", "[]");
    List<String> list = GsonUtil2.fromJsonType(listJson, new TypeToken<List<String>>() {
    }.getType());
    // Unparseable JSON yields null here, which becomes an empty list rather than keeping the old
    // one.
    if (list == null) {
      blackList = new ArrayList<>();
    } else {
      blackList = new ArrayList<>(list);
    }
  }

  /**
   * Both arguments are ignored; the value is always re-read from the config center.
   */
  private static void onBlackListChanged(String ignore1, String ignore2) {
    loadBlackList();
  }
}
