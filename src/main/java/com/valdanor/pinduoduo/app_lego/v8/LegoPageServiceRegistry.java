/*
 * A static registry mapping container fragments to their preload info. Lookups use a null-safe map
 * get. Removal ignores a null fragment. Entries stay until removePageService is called for that
 * fragment.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.service.ILegoPageService;

import java.util.HashMap;
import java.util.Map;

/** 乐高页面服务注册器 */
public class LegoPageServiceRegistry {
  private static final Map<LegoV8ContainerFragment, ILegoPageService.PreloadInfo> pageServices =
      new HashMap<>();
  private static final Map<LegoV8ContainerFragment, Map<String, Object>> fragmentData =
      new HashMap<>();

  public static ILegoPageService.PreloadInfo getPageService(LegoV8ContainerFragment fragment) {
    return (ILegoPageService.PreloadInfo) NullSafeOps.safeMapGet(pageServices, fragment);
  }

  public static void removePageService(LegoV8ContainerFragment fragment) {
    if (fragment != null) {
      pageServices.remove(fragment);
    }
  }
}
