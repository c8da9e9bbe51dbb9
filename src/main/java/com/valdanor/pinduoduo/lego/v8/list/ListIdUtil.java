/*
 * Generates short random list ids from a UUID and hands an id to the host for a given context.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class ListIdUtil {
  public static String generateListId() {
    String uuid = UUID.randomUUID().toString();
    // Fallback when the UUID string is empty: a random non-negative int, zero-padded to ten
    // digits, such as 0000004217.
    if (TextUtils.isEmpty(uuid)) {
      return SafeCalls.formatLocaleSafely(Locale.US, "%010d", new Random().nextInt(Integer.MAX_VALUE));
    } else {
      // Dashes are stripped and the result is cut to its first ten of 32 hex characters.
      String result = uuid.replace("-", "");
      if (NullSafeOps.safeStringLength(result) > 10) {
        result = SafeOperations.safeSubstringRange(result, 0, 10);
      }
      return result;
    }
  }

  public static void bindListId(String listId, LegoContext legoContext) {
    LegoDependency.getHost().setTag(legoContext, listId);
  }
}
