/*
 * Maps the environment reported by the delegate to a name string and to a coarser "test" or "prod"
 * category.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class EnvUtil {

  public static String getEnvName() {
    ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
    // HTJ_PROD is named "DEVPROD" here but counts as "prod" in the category below.
    switch (env) {
      case HTJ_TEST:
        return "DEVTEST";
      case HTJ_PROD:
        return "DEVPROD";
      case ONLINE_TEST:
        return "TEST";
      default:
        return "PROD";
    }
  }

  public static String getEnvCategory() {
    ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
    // Only the two test environments are "test"; HTJ_PROD and every other value give "prod".
    switch (env) {
      case HTJ_TEST:
      case ONLINE_TEST:
        return "test";
      default:
        return "prod";
    }
  }
}
