/*
 * Fetches the system default user agent and caches it in a volatile static, returning the cache
 * once it is non-empty. In safe mode off the main thread, the fetch is posted to the UI thread
 * through DefaultExecutor, and the caller blocks on a latch until it finishes. Otherwise it runs
 * on the calling thread.
 */
package meco.util;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.android.meco.core.provider.DefaultExecutor;

import java.util.concurrent.CountDownLatch;

import meco.logger.MLog;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class SystemUAUtils {
  private static final String TAG = "Meco.SystemUAUtils";

  private static volatile String SYSTEM_UA;

  public static String depositDefaultUserAgent(final Context context, boolean isSafeMode) {
    MLog.i(TAG, "depositDefaultUserAgent, safe mode: %b", isSafeMode);
    // A null or empty result is not treated as cached, so the next call fetches again.
    if (!TextUtils.isEmpty(SYSTEM_UA)) {
      MLog.i(TAG, "depositDefaultUserAgent, return ua: %s", SYSTEM_UA);
      return SYSTEM_UA;
    }

    if (Looper.myLooper() != Looper.getMainLooper() && isSafeMode) {
      try {
        final CountDownLatch latch = new CountDownLatch(1);
        MLog.i(TAG, "depositDefaultUserAgent, try to get ua from ui thread force");
        DefaultExecutor.getInstance().postUiTaskDelayed("Meco#depositDefaultUserAgent", new Runnable() {
          @Override
          public void run() {
            SYSTEM_UA = getSystemUserAgentSafe(context);
            MLog.i(TAG, "depositDefaultUserAgent, get ua from ui thread force: %s", SYSTEM_UA);
            latch.countDown();
          }
        }, 0L);
        // Waits without timeout. An interruption or a failure to post is logged, and whatever
        // SYSTEM_UA holds then is returned, possibly null.
        latch.await();
      } catch (Throwable e) {
        MLog.e(TAG, "depositDefaultUserAgent", e);
      }

      return SYSTEM_UA;
    } else {
      MLog.i(TAG, "depositDefaultUserAgent, get ua on origin thread");
      SYSTEM_UA = getSystemUserAgentSafe(context);
      return SYSTEM_UA;
    }
  }

  private static String getSystemUserAgentSafe(Context context) {
    // Below API 17 this returns null without calling SensitiveApiGuard.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      MLog.i(TAG, "getSystemUserAgentSafe, sdk version below 17, return null");
      return null;
    }

    try {
      return SensitiveApiGuard.getDefaultUserAgent(context);
    } catch (Throwable throwable) {
      MLog.e(TAG, "getSystemUserAgentSafe", throwable);
      return null;
    }
  }
}
