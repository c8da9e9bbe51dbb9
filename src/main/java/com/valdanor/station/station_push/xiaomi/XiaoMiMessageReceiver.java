/*
 * Handles MiPush callbacks. Arrival, click and pass-through messages are only logged, while
 * command and register results are parsed, and when the result code is 0 their first one or two
 * arguments are stored in instance fields. Each callback first lets EfixPatchProxy intercept it,
 * then returns early on a null message.
 */
package com.valdanor.station.station_push.xiaomi;

import android.content.Context;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;

public class XiaoMiMessageReceiver extends PushMessageReceiver {
  private static final String TAG = "XiaoMiMessageReceiver";

  /**
   * Values from the last successful command; each stays null until its command first succeeds with
   * a result code of 0.
   */
  private String mRegId;
  private String mAlias;
  private String mTopic;
  private String mAccount;
  private String mStartTime;
  private String mEndTime;


  @Override
  public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
      // Skip if a hotfix patch handles this call
      if (EfixPatchProxy.proxy(context, miPushMessage, this, 2884).intercepted) {
          return;
      }
    // A null message is logged and dropped before toString is reached.
    if (miPushMessage == null) {
      PLog.i(TAG, "onReceivePassThroughMessage message is null");
      return;
    }
    PLog.i(TAG, "onReceivePassThroughMessage is called. " + miPushMessage.toString());
  }

  @Override
  public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
      if (EfixPatchProxy.proxy(context, miPushMessage, this, 2886).intercepted) {
          return;
      }
    if (miPushMessage == null) {
      PLog.i(TAG, "onNotificationMessageClicked message is null");
      return;
    }
    PLog.i(TAG,
        "onNotificationMessageClicked is called. " + miPushMessage.toString());
  }

  @Override
  public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
      if (EfixPatchProxy.proxy(context, miPushMessage, this, 2891).intercepted) {
          return;
      }
    if (miPushMessage == null) {
      PLog.i(TAG, "onNotificationMessageArrived message is null");
      return;
    }
    PLog.i(TAG,
        "onNotificationMessageArrived is called. " + miPushMessage.toString());
  }

  @Override
  public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
      if (EfixPatchProxy.proxy(context, miPushCommandMessage, this, 2894).intercepted) {
          return;
      }
    if (miPushCommandMessage == null) {
      PLog.i(TAG, "onCommandResult message is null");
      return;
    }
    PLog.i(TAG,
        "onCommandResult is called. " + miPushCommandMessage.toString());
    // Arguments are pulled out before the command is matched. cmdArg1 is element 0 when the list
    // has at least one entry, cmdArg2 is element 1 when it has at least two, and otherwise each is
    // null. For example, a list holding one string gives cmdArg1 that string and cmdArg2 null, and
    // a null list gives null for both.
    String command = miPushCommandMessage.getCommand();
    List<String> arguments = miPushCommandMessage.getCommandArguments();
    String cmdArg1 = ((arguments != null && NullSafeOps.safeListSize(arguments) > 0) ? NullSafeOps.safeListGet(arguments, 0) : null);
    String cmdArg2 = ((arguments != null && NullSafeOps.safeListSize(arguments) > 1) ? NullSafeOps.safeListGet(arguments, 1) : null);
    // Each branch matches one command string; a command that matches none changes no field.
    if (NullSafeOps.safeStringEquals("register", command)) {
      // Only a result code of 0 updates state, so a failed command leaves the previous value in
      // place.
      if (miPushCommandMessage.getResultCode() == 0L) {
        mRegId = cmdArg1;
      }
    } else if (NullSafeOps.safeStringEquals("set-alias", command)) {
      if (miPushCommandMessage.getResultCode() == 0L) {
        mAlias = cmdArg1;
      }
    } else if (NullSafeOps.safeStringEquals("unset-alias", command)) {
      if (miPushCommandMessage.getResultCode() == 0L) {
        mAlias = cmdArg1;
      }
    } else if (NullSafeOps.safeStringEquals("set-account", command)) {
      if (miPushCommandMessage.getResultCode() == 0L) {
        mAccount = cmdArg1;
      }
    } else if (NullSafeOps.safeStringEquals("unset-account", command)) {
      if (miPushCommandMessage.getResultCode() == 0L) {
        mAccount = cmdArg1;
      }
    } else if (NullSafeOps.safeStringEquals("subscribe-topic", command)) {
      if (miPushCommandMessage.getResultCode() == 0L) {
        mTopic = cmdArg1;
      }
    } else if (NullSafeOps.safeStringEquals("unsubscibe-topic", command)) {
      if (miPushCommandMessage.getResultCode() == 0L) {
        mTopic = cmdArg1;
      }
    } else if (NullSafeOps.safeStringEquals("accept-time", command)) {
      if (miPushCommandMessage.getResultCode() == 0L) {
        mStartTime = cmdArg1;
        mEndTime = cmdArg2;
      }
    }
  }

  @Override
  public void onReceiveRegisterResult(Context context,
      MiPushCommandMessage miPushCommandMessage) {
      if (EfixPatchProxy.proxy(context, miPushCommandMessage, this, 2901).intercepted) {
          return;
      }
    if (miPushCommandMessage == null) {
      PLog.i(TAG, "onReceiveRegisterResult message is null");
      return;
    }
    PLog.i(TAG,
        "onReceiveRegisterResult is called. " + miPushCommandMessage.toString());
    // Repeats the argument extraction of onCommandResult but acts only on the register command,
    // storing cmdArg1 in mRegId when the result code is 0.
    String command = miPushCommandMessage.getCommand();
    List<String> arguments = miPushCommandMessage.getCommandArguments();
    String cmdArg1 = ((arguments != null && NullSafeOps.safeListSize(arguments) > 0) ? NullSafeOps.safeListGet(arguments, 0) : null);
    String cmdArg2 = ((arguments != null && NullSafeOps.safeListSize(arguments) > 1) ? NullSafeOps.safeListGet(
        arguments, 1) : null);
    if (NullSafeOps.safeStringEquals("register", command)) {
      if (miPushCommandMessage.getResultCode() == 0L) {
        mRegId = cmdArg1;
      }
    }
  }
}
