/*
 * Sends patch actions in batches through the patch.report PatchReporter. Each batch fills in the
 * earlier lifecycle steps a result implies, and attaches the patch commit id and the patch_type
 * from extra. Download-failure and install results first pass through shouldReport, which persists
 * the action codes already sent for the current patch version. Clear and load actions are always
 * sent, and every other action is dropped.
 */
package com.valdanor.pinduoduo.volantis2;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.upgrade.PatchConfig;
import com.valdanor.pinduoduo.patch.data.PatchCommitProvider;
import com.valdanor.pinduoduo.patch.data.model.PatchReportRecord;
import com.valdanor.pinduoduo.patch.report.PatchReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VolantisReporter {
  /**
   * This is the patch.report PatchReporter, not the volantis2 class of the same name.
   */
  private final PatchReporter batchSender;
  private final Context context;

  public VolantisReporter(Context context) {
    this.context = context;
    this.batchSender = new PatchReporter(context);
  }

  private void sendBatch(
      List<PatchAction> actions,
      long version,
      QuickCall.Callback<Void> callback,
      Map<String, String> extra) {

    String patchCommitId = PatchCommitProvider.getInstance(context).getCommitId();

    // A null extra gives a null patchType.
    String patchType = extra != null ? (String) NullSafeOps.safeMapGet(extra, "patch_type") : null;
    batchSender.reportBatch(actions, patchCommitId, version, patchType, callback);
  }

  public void report(
      PatchAction action,
      long version,
      QuickCall.Callback<Void> callback,
      Map<String, String> extra) {
    // action must be non-null, because its code is read here before any branch.
    Logger.i("VolantisReporter", "reportVolantis aggregation reporting patchReportAction.code: " + action.code);

    if (action == PatchAction.DownloadFail) {
      // Only the DownloadFail code is checked and recorded; the DownloadBegin added before it is
      // not.
      if (!shouldReport(action, version)) {
        return;
      }
      List<PatchAction> group = new ArrayList<>();
      Collections.addAll(
          group,
          PatchAction.DownloadBegin, // 补充下载开始
          action // 下载结果
          );
      sendBatch(group, version, callback, extra);
    } else if (action == PatchAction.InstallOk || action == PatchAction.InstallFail) {
      if (!shouldReport(action, version)) {
        return;
      }
      List<PatchAction> group = new ArrayList<>();
      Collections.addAll(
          group,
          PatchAction.DownloadBegin, // 补充下载开始
          PatchAction.DownloadOk, // 补充下载成功
          PatchAction.InstallBegin, // 补充安装开始
          action // 安装结果: 成功/失败
          );
      sendBatch(group, version, callback, extra);
    } else if (action == PatchAction.PatchClear
        || action == PatchAction.LoadOk
        || action == PatchAction.LoadFail) {
      // These actions skip shouldReport, so a repeated clear or load action is sent each time.
      List<PatchAction> group = new ArrayList<>();
      group.add(action);
      sendBatch(group, version, callback, extra);
    }
  }

  /**
   * Returns true whenever the check is switched off or throws. For example, with the flag on: the
   * first InstallOk (code 8) for version 7 replaces any record with version 7 and codes [8], and
   * returns true. A second InstallOk for version 7 then returns false. An InstallFail (code 7) for
   * version 7 is added and returns true. A DownloadFail for version 9 resets the record to version
   * 9 with codes [4].
   */
  public boolean shouldReport(PatchAction action, long versionTag) {
    try {
      if (!AbTest.instance().isFlowControl("ab_check_tinker_patch_action_5160", true)) return true;

      PatchConfig reportStore = PatchConfig.getInstance();
      Gson gson = (Gson) Foundation.getInstance().getServices().getDefaultGson().get();
      String dataStr = reportStore.getPatchRecord();
      // record stays null when the stored text is empty or the literal "null", and a fresh record
      // is then created below.
      PatchReportRecord record = null;
      // 第一次使用datarecord为null
      if (!TextUtils.isEmpty(dataStr) && !"null".equals(dataStr)) {
        record = gson.fromJson(dataStr, PatchReportRecord.class);
        Logger.i("VolantisReporter", "读取数据：" + dataStr);
      }
      if (null == record) {
        record = new PatchReportRecord();
        Logger.i("VolantisReporter", "没有记录过PAT上报数据");
      }

      int actionCode = action.code;
      /** 用新的patch版本替换旧patch版本并重置上报信息 */
      if (record.getPatchVersion() != versionTag) {
        // Any different version, higher or lower, resets the list, so going back to an earlier
        // version reports its actions again.
        record.setPatchVersion(versionTag);
        record.getReportActionRecord().clear();
        record.getReportActionRecord().add(actionCode);
        reportStore.setPatchRecord(gson.toJson(record));
        Logger.i("VolantisReporter", "PAT版本存在更新，code：" + actionCode);
        return true;
      }
      // 已经上报过的信息不再上报
      if (record.getReportActionRecord().contains(actionCode)) {
        Logger.i("VolantisReporter", "已经上报过不需要再次上报" + actionCode);
        return false;
      } else { // 还未上报过的新的actionCode记录之后上报
        Logger.i("VolantisReporter", "还没有上报过" + actionCode);
        record.getReportActionRecord().add(actionCode);
        reportStore.setPatchRecord(gson.toJson(record));
        return true;
      }
    } catch (Exception e) {
      // Any failure, including a JSON parse error, falls through to return true, so an error never
      // suppresses a report.
      Logger.i("VolantisReporter", "checkPatchAction failed " + NullSafeOps.safeExceptionMessage(e));
    }
    return true;
  }
}
