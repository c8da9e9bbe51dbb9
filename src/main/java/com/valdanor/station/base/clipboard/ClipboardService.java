package com.valdanor.station.base.clipboard;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.support.LifecycleComponent;
import com.valdanor.pinduoduo.support.ServiceCenter;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.LogoutHelper;

/**
 * Checks the clipboard at init, on login and on each foreground, but only for a logged-in user.
 */
public class ClipboardService extends LifecycleComponent {
  public static ClipboardService getInstance() {
    return ServiceCenter.getService(ClipboardService.class);
  }

  @Override
  protected void onServiceInit() {
    super.onServiceInit();

    Logger.i("ClipboardService", "onServiceInit");
    if (LogoutHelper.isLoggedIn()) {
      scheduleParse();
    }
  }

  @Override
  protected void onUserLogin() {
    super.onUserLogin();

    Logger.i("ClipboardService", "onUserLogin");
    // No login check here, since this callback marks the login itself.
    scheduleParse();
  }

  @Override
  protected void onEnterForeground() {
    super.onEnterForeground();

    Logger.i("ClipboardService", "onEnterForeground");
    if (LogoutHelper.isLoggedIn()) {
      scheduleParse();
    }
  }

  /**
   * Runs on the Tool pool 500 ms later rather than on the caller's thread. Each call queues its
   * own task, so close events can make the clipboard be read more than once.
   */
  public void scheduleParse() {
    ThreadPool.getInstance().delayTask(
        ThreadBiz.Tool,
        "ClipboardService#parseClipboard",
        new Runnable() {
          @Override
          public void run() {
            String clipboardData = ClipboardHandler.readClipboardText();
            Logger.i("ClipboardService", "parseClipboard text:" + clipboardData);
            // Empty or null text, including a failed read, ends the check.
            if (TextUtils.isEmpty(clipboardData)) {
              return;
            }
            ClipboardHandler.handleClipboardText(clipboardData);
          }
        },
        500L
    );
  }
}
