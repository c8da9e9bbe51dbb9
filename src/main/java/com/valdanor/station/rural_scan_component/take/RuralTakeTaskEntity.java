/*
 * Models the pickup-task response and the selection state built on it. Result.initData groups the
 * raw taskList into one TaskItem per mobileUniqueKey, totals the packages, and attaches one shared
 * SelectCountManager to every group. Per-package select calls in TaskItem therefore also update a
 * screen-wide counter. That counter caps selections at the smaller of the package total and a
 * configured maximum, and reports reaching or leaving the cap through SelectAllCallback, which
 * keeps Result.isSelectAll in step. aggregateList and the manager persist across calls, so
 * initData can be rerun after taskList grows while earlier groups and selections are kept.
 */
package com.valdanor.station.rural_scan_component.take;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RuralTakeTaskEntity extends StationBaseHttpEntity {
  @SerializedName("result")
  public Result result;

  public static class Result {
    @SerializedName("take_task_list")
    public List<PackageItem> taskList;

    @SerializedName("has_more")
    public boolean hasMore;

    @SerializedName("total")
    public int total;

    /**
     * Built by setAggregateList and never cleared there, so groups from earlier calls survive and
     * new packages are merged into them.
     */
    public List<TaskItem> aggregateList = new ArrayList<TaskItem>();

    public boolean isSelectAll = false;

    private SelectCountManager selectCountManager;

    /**
     * Total packages across all groups, recomputed from zero on each initData; it becomes the
     * manager's limit.
     */
    private int allCount = 0;

    /**
     * Works in two passes. The first collects the distinct non-empty mobileUniqueKey values in
     * first-seen order. The second finds or creates the TaskItem for each key and adds every
     * package with that key that is not already present by siteOrderSn. Example: packages
     * A(k1,s1), B(k2,s2) and C(k1,s3) give group k1 [A, C] with packageNum 2 and group k2 [B] with
     * packageNum 1; rerunning adds nothing, because s1, s2 and s3 are already in place.
     */
    public void setAggregateList() {
      if (taskList == null) {
        return;
      }

      List<String> mobileList = new ArrayList<String>();
      Iterator iterator = NullSafeOps.safeIterator(taskList);
      while (iterator.hasNext()) {
        PackageItem packageItem = (PackageItem) iterator.next();
        if (packageItem == null) {
          continue;
        }
        if (TextUtils.isEmpty(packageItem.mobileUniqueKey)) {
          continue;
        }
        if (mobileList.contains(packageItem.mobileUniqueKey)) {
          continue;
        }
        mobileList.add(packageItem.mobileUniqueKey);
      }

      Iterator mobileIterator = NullSafeOps.safeIterator(mobileList);
      while (mobileIterator.hasNext()) {
        String mobile = (String) mobileIterator.next();
        if (TextUtils.isEmpty(mobile)) {
          continue;
        }

        TaskItem taskItem = null;
        Iterator taskIterator = NullSafeOps.safeIterator(aggregateList);
        while (taskIterator.hasNext()) {
          TaskItem item = (TaskItem) taskIterator.next();
          if (item == null) {
            continue;
          }
          if (TextUtils.equals(item.mobileUniqueKey, mobile)) {
            taskItem = item;
            break;
          }
        }

        boolean isNew = false;
        if (taskItem == null) {
          isNew = true;
          taskItem = new TaskItem();
        }

        taskItem.mobileUniqueKey = mobile;
        Iterator packageIterator = NullSafeOps.safeIterator(taskList);
        while (packageIterator.hasNext()) {
          PackageItem packageItem = (PackageItem) packageIterator.next();
          if (packageItem == null) {
            continue;
          }
          if (TextUtils.equals(packageItem.mobileUniqueKey, mobile)
              && !containsItem(taskItem.packageDataList, packageItem)) {
            taskItem.packageDataList.add(packageItem);
            // mobile ends up as the receiver_mobile of the last package added to the group.
            taskItem.mobile = packageItem.mobile;
          }
        }

        taskItem.packageNum = NullSafeOps.safeListSize(taskItem.packageDataList);

        // Existing groups are updated in place, so only newly created ones are appended.
        if (isNew) {
          aggregateList.add(taskItem);
        }
      }
    }

    // 判断是否存在相同快递
    private boolean containsItem(List<PackageItem> items, PackageItem item) {
      Iterator iterator = NullSafeOps.safeIterator(items);
      while (iterator.hasNext()) {
        PackageItem packageItem = (PackageItem) iterator.next();
        if (packageItem == null || item == null) {
          continue;
        }

        // TextUtils.equals also treats two null siteOrderSn values as equal, so such packages
        // collapse into one.
        if (TextUtils.equals(packageItem.siteOrderSn, item.siteOrderSn)) {
          return  true;
        }
      }
      return false;
    }

    public int getSelectCount() {
      // Zero until initData has created the manager.
      return selectCountManager == null ? 0 : selectCountManager.selectCount;
    }

    // 获取选中的运单
    public List<String> getSelectSiteOrderSns() {
      // Concatenates each group's selectIds in group order, so within a group the ids follow the
      // order in which the packages were selected.
      List<String> res = new LinkedList<>();
      Iterator iterator = NullSafeOps.safeIterator(aggregateList);
      while (iterator.hasNext()) {
        TaskItem item = (TaskItem) iterator.next();
        res.addAll(item.selectIds);
      }
      return res;
    }

    public void initData() {
      setAggregateList();
      if (aggregateList != null) {
        allCount = 0;
        Iterator iterator = NullSafeOps.safeIterator(aggregateList);
        while (iterator.hasNext()) {
          TaskItem item = (TaskItem) iterator.next();
          allCount += NullSafeOps.safeListSize(item.packageDataList);
        }
        SelectAllCallback callback = new SelectAllCallback() {
          @Override
          public void onSelectAllChanged(boolean isAll) {
            isSelectAll = isAll;
          }
        };
        // A fresh manager is built on each call but only kept the first time. Later calls just
        // reset the existing manager's limit, so its selectCount carries over.
        SelectCountManager tmpManager = new SelectCountManager(allCount, callback);
        if (selectCountManager == null) {
          selectCountManager = tmpManager;
        } else {
          selectCountManager.limit = allCount;
        }
        Iterator itemIterator = NullSafeOps.safeIterator(aggregateList);
        while (itemIterator.hasNext()) {
          TaskItem item = (TaskItem) itemIterator.next();
          item.setSelectCountManager(selectCountManager);
          // A group marked fully selected re-selects any packages added since, which keeps a
          // whole-group selection whole after new data arrives.
          if (item.isSelectMyAll) {
            item.selectMyAll(true);
          }
        }
        // Same for the whole list: a standing select-all is extended to newly loaded groups.
        if (isSelectAll) {
          selectAll(true);
        }
      }
    }

    public boolean moreThanLimit() {
      // True when the package total exceeds the configured cap, for example 250 packages against
      // the default 200, in which case select-all cannot reach every package.
      return allCount > SelectCountManager.maxSelectSize;
    }

    public void selectAll(boolean select) {
      if (select) {
        isSelectAll = true;
        if (aggregateList != null) {
          Iterator iterator = NullSafeOps.safeIterator(aggregateList);
          while (iterator.hasNext()) {
            TaskItem item = (TaskItem) iterator.next();
            // Stops at the first group that the shared cap refuses, so later groups keep their
            // current selection.
            if (!item.selectMyAll(true)) {
              return;
            }
          }
        }
      } else {
        isSelectAll = false;
        if (aggregateList != null) {
          Iterator iterator = NullSafeOps.safeIterator(aggregateList);
          while (iterator.hasNext()) {
            TaskItem item = (TaskItem) iterator.next();
            item.selectMyAll(false);
          }
        }
      }
    }
  }


  public static class PackageItem {
    @SerializedName("mobile_unique_key")
    public String mobileUniqueKey;

    @SerializedName("receiver_mobile")
    public String mobile;

    @SerializedName("receiver_name")
    public String customerName;

    @SerializedName("site_order_sn")
    public String siteOrderSn;

    @SerializedName("tracking_number")
    public String waybillCode;

    @SerializedName("pick_code")
    public String pickupCode;

    @SerializedName("shipping_name")
    public String wpName;

    public boolean isSelect = false;// 是否选中，用于客户选中，非json字段
  }

  public interface SelectAllCallback {
    void onSelectAllChanged(boolean isAll);
  }

  public static class SelectCountManager {
    /**
     * Read once when the class loads, from the station_base.rural_take_select_size configuration,
     * with 200 passed both as the default value and as the parse fallback.
     */
    public static int maxSelectSize = NumberUtils2.parseInt(Configuration.getInstance()
                    .getConfiguration("station_base.rural_take_select_size", "200"),
            200);

    private SelectAllCallback callback;

    /**
     * The package total from initData; the effective cap is min(limit, maxSelectSize).
     */
    private int limit;
    public int selectCount = 0;

    public SelectCountManager(int limit, SelectAllCallback callback) {
      this.limit = limit;
      this.callback = callback;
    }

    public boolean increment() {
      if (!canSelect()) {
        return false;
      }

      selectCount += 1;
      // Fires only on the exact step that reaches the cap: with limit 350 and max 200 it fires on
      // the 200th selection, and with limit 30 on the 30th.
      if (selectCount == Math.min(limit, maxSelectSize)) {
        if (callback != null) {
          callback.onSelectAllChanged(true);
        }
      }
      return true;
    }

    public boolean canSelect() {
      return selectCount < Math.min(limit, maxSelectSize);
    }

    /**
     * Only leaving the cap reports a change: dropping from 200 to 199 under a cap of 200 calls
     * onSelectAllChanged(false), while other decrements are silent.
     */
    public void decrement() {
      // compares the count before decrementing
      if (selectCount-- == Math.min(limit, maxSelectSize)) {
        if (callback != null) {
          callback.onSelectAllChanged(false);
        }
      }
    }
  }

  public static class TaskItem {
    public int packageNum;

    public String mobileUniqueKey;

    public String mobile;

    public List<PackageItem> packageDataList = new ArrayList<PackageItem>();

    public boolean isSelectMyAll = false; // 用于客户选中状态,全选本组

    public int selectCount = 0; // 选中快件数量

    SelectCountManager selectCountManager; // 选中管理

    public List<String> selectIds = new LinkedList<>(); // 选中的运单

    /**
     * Checks the shared cap before touching any state, so a refused package stays unselected, and
     * the later increment passes the same check. The group is marked fully selected when its count
     * reaches the size of packageDataList, for example on the 3rd of 3.
     */
    public boolean select(PackageItem item) {
      if (selectCountManager != null && !selectCountManager.canSelect()) {
        return false;
      }

      item.isSelect = true;
      selectIds.add(item.siteOrderSn);
      selectCount += 1;
      if (selectCount == NullSafeOps.safeListSize(packageDataList)) {
        isSelectMyAll = true;
      }

      if (selectCountManager != null) {
        selectCountManager.increment();
      }
      return true;
    }

    /**
     * Any removal clears isSelectMyAll and decrements both the group count and the shared counter.
     * The caller must pass a package that is currently selected for these counts to stay
     * consistent.
     */
    public void unSelect(PackageItem item) {
      item.isSelect = false;
      selectIds.remove(item.siteOrderSn);
      selectCount -= 1;
      isSelectMyAll = false;

      if (selectCountManager != null) {
        selectCountManager.decrement();
      }
    }

    public void setSelectCountManager(SelectCountManager selectCountManager) {
      this.selectCountManager = selectCountManager;
    }

    /**
     * For true, selects each unselected package in order until the shared cap refuses one and then
     * returns false; isSelectMyAll is reset only if the group then holds no selections. For false,
     * clears selectIds up front and unselects every selected package, whose own removals then find
     * the list already empty.
     */
    public boolean selectMyAll(boolean select) {
      if (!select) {
        selectIds.clear();
        isSelectMyAll = false;
      } else {
        isSelectMyAll = true;
      }

      Iterator iterator = NullSafeOps.safeIterator(packageDataList);
      while (iterator.hasNext()) {
        PackageItem item = (PackageItem) iterator.next();
        if (select && !item.isSelect) {
          // 全选且未选中
          if (!select(item)) {
            if (NullSafeOps.safeListSize(selectIds) == 0) {
              isSelectMyAll = false;
            }
            return false;
          }
        } else if (!select && item.isSelect) {
          unSelect(item);
        }
      }
      return true;
    }
  }

}
