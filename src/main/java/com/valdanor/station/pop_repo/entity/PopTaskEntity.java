/*
 * Models a task list response in which packages, grouped by task, can be selected up to a shared
 * ceiling. Gson fills Result, its TaskItem list and each PackageItem; initSelectCountManager must
 * then run so every TaskItem shares one SelectCountManager whose ceiling is the smaller of the
 * total package count and 50. TaskItem.select and unSelect update a package's flag, the task's id
 * list and count, and the shared counter, which flips Result.isSelectAll through the listener when
 * the ceiling is reached or left. Result reads the selection back as package ids.
 */
package com.valdanor.station.pop_repo.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PopTaskEntity extends StationBaseHttpEntity {

  @SerializedName("result")
  public Result result;

  /**
   * Receives true when the shared count reaches its ceiling and false when it drops from it.
   */
  public interface SelectAllListener {

    void onSelectAllChanged(boolean isSelectAll);
  }

  // Counts selected packages across all tasks, capped at 50
  public static class SelectCountManager {
    private int limit;
    private SelectAllListener listener;
    public int count = 0;

    public SelectCountManager(int limit, SelectAllListener listener) {
      this.limit = limit;
      this.listener = listener;
    }

    /**
     * Increments only while below the ceiling, and the increment that lands exactly on it notifies
     * true; with limit 3 the third call fires true and a fourth returns false without changing
     * count.
     */
    public boolean tryAcquire() {
      if (!canAcquire()) {
        return false;
      }
      count++;

      if (count == Math.min(limit, 50)) {
        if (listener != null) {
          listener.onSelectAllChanged(true);
        }
      }

      return true;
    }

    public boolean canAcquire() {
      if (count >= Math.min(limit, 50)) {
        return false;
      }

      return true;
    }

    /**
     * The post-decrement compares the count before it drops, so leaving the ceiling fires false:
     * with limit 3 and count 3 the listener gets false and count becomes 2.
     */
    public void release() {
      if (count-- == Math.min(limit, 50)) {
        if (listener != null) {
          listener.onSelectAllChanged(false);
        }
      }
    }

    /**
     * Zeroes the count without calling the listener, so isSelectAll keeps its current value.
     */
    public void reset() {
      count = 0;
    }
  }

  public static class Result {
    @SerializedName("click_time")
    public String clickTime;

    @SerializedName("mobile_num")
    public String mobileNum;

    @SerializedName("package_num")
    public String packageNum;

    @SerializedName("task_list")
    public List<TaskItem> taskList;

    /**
     * Set by the SelectCountManager listener and by selectAll.
     */
    public boolean isSelectAll = false;

    public int getSelectCount() {
      return selectCountManager.count;
    }

    private int allCount = 0;

    /**
     * Sums package counts over all tasks into allCount, builds the shared manager with that sum as
     * its limit, then hands it to each task. getSelectCount, hadSelect and clear dereference the
     * manager, so this must run first. Example: tasks with 30 and 40 packages give allCount 70 and
     * a ceiling of 50.
     */
    public void initSelectCountManager() {
      if (taskList != null) {
        Iterator iterator = NullSafeOps.safeListIterator(taskList);
        while (iterator.hasNext()) {
          TaskItem task = (TaskItem) iterator.next();
          allCount += NullSafeOps.safeListSize(task.packageDataList);
        }
      }
      this.selectCountManager = new SelectCountManager(allCount, new SelectAllListener() {
        @Override
        public void onSelectAllChanged(boolean isSelectAll) {
          Result.this.isSelectAll = isSelectAll;
        }
      });
      if (taskList != null) {
        Iterator iterator = NullSafeOps.safeListIterator(taskList);
        while (iterator.hasNext()) {
          ((TaskItem) iterator.next()).setSelectCountManager(this.selectCountManager);
        }
      }
    }

    /**
     * True when the total package count exceeds the cap of 50, so selecting all cannot cover every
     * package.
     */
    public boolean moreThanLimit() {
      return allCount > 50;
    }


    private SelectCountManager selectCountManager;

    public boolean hadSelect() {
      return selectCountManager.count > 0;
    }

    /**
     * Selecting stops at the first task that cannot select all its packages, leaving earlier tasks
     * fully selected and later ones untouched; isSelectAll is set true before the loop either way.
     */
    public void selectAll(boolean isSelectAll) {
      if (isSelectAll) {
        this.isSelectAll = true;
        if (taskList != null) {
          Iterator iterator = NullSafeOps.safeListIterator(taskList);
          while (iterator.hasNext()) {
            TaskItem taskItem = (TaskItem) iterator.next();
            if (!taskItem.selectMyAll(true)) {
              return;
            }
          }
        }

      } else {
        this.isSelectAll = false;
        if (taskList != null) {
          Iterator iterator = NullSafeOps.safeListIterator(taskList);
          while (iterator.hasNext()) {
            TaskItem taskItem = (TaskItem) iterator.next();
            taskItem.selectMyAll(false);
          }
        }
      }
    }

    /**
     * Concatenates each task's selectIds in task order, each in the order its packages were
     * selected.
     */
    public List<String> getSelectPackageIds() {
      List<String> list = new LinkedList<>();
      Iterator iterator = NullSafeOps.safeListIterator(taskList);
      while (iterator.hasNext()) {
        TaskItem taskItem = (TaskItem) iterator.next();
        list.addAll(taskItem.selectIds);
      }

      return list;
    }

    /**
     * Searches every package of every task, selected or not; an empty or null id returns false.
     */
    public boolean containsPackage(String packageId) {
      if (!TextUtils.isEmpty(packageId) && taskList != null) {
        Iterator iterator = NullSafeOps.safeListIterator(taskList);
        while (iterator.hasNext()) {
          TaskItem taskItem = (TaskItem) iterator.next();
          Iterator itemIterator = NullSafeOps.safeListIterator(taskItem.packageDataList);
          while (itemIterator.hasNext()) {
            PackageItem item = (PackageItem) itemIterator.next();
            if (NullSafeOps.safeStringEquals(packageId, item.packageId)) {
              return true;
            }
          }
        }
      }

      return false;
    }

    public void clear() {
      selectCountManager.reset();
    }
  }

  public static class TaskItem {
    @SerializedName("mobile")
    public String mobile;

    @SerializedName("package_data_list")
    public List<PackageItem> packageDataList;

    @SerializedName("package_num")
    public String packageNum;

    public boolean isSelectMyAll = false;
    public int selectCount = 0;
    SelectCountManager selectCountManager;

    public void setSelectCountManager(SelectCountManager selectCountManager) {
      this.selectCountManager = selectCountManager;
    }

    public List<String> selectIds = new LinkedList<>();

    /**
     * Clearing selectIds first and then unselecting each selected package still decrements the
     * task count and releases the shared counter once per package.
     */
    public boolean selectMyAll(boolean isSelect) {
      if (!isSelect) {
        selectIds.clear();
        isSelectMyAll = false;
      } else {
        isSelectMyAll = true;
      }

      Iterator iterator = NullSafeOps.safeListIterator(packageDataList);
      while (iterator.hasNext()) {
        PackageItem packageItem = (PackageItem) iterator.next();
        if (isSelect && !packageItem.isSelect) {
          if (!select(packageItem)) {
            return false;
          }
        } else if (!isSelect && packageItem.isSelect) {
          unSelect(packageItem);
        }
      }

      return true;
    }

    /**
     * Checks the shared ceiling before changing anything, so a refused package stays unselected;
     * tryAcquire runs only after the local updates.
     */
    public boolean select(PackageItem packageItem) {
      if (selectCountManager != null) {
        if (!selectCountManager.canAcquire()) {
          return false;
        }
      }
      packageItem.isSelect = true;
      selectIds.add(packageItem.packageId);
      selectCount++;

      if (selectCount == NullSafeOps.safeListSize(packageDataList)) {
        isSelectMyAll = true;
      }

      if (selectCountManager != null) {
        selectCountManager.tryAcquire();
      }

      return true;
    }

    public void unSelect(PackageItem packageItem) {
      packageItem.isSelect = false;
      selectIds.remove(packageItem.packageId);
      selectCount--;
      isSelectMyAll = false;
      if (selectCountManager != null) {
        selectCountManager.release();
      }
    }
  }

  public static class PackageItem {
    @SerializedName("customer_name")
    public String customerName;

    @SerializedName("package_id")
    public String packageId;

    @SerializedName("pickup_code")
    public String pickupCode;

    @SerializedName("waybill_code")
    public String waybillCode;

    @SerializedName("wp_name")
    public String wpName;

    public boolean isSelect = false;
  }
}
