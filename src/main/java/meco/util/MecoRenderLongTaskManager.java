/*
 * Fans out render long-task events to registered observers and reports each event to ReportMgr
 * under code 90984 on a worker thread. A lazily created singleton holds the observer list and the
 * last visible URL set through setLastVisibleUrl. onRenderLongTask first notifies a snapshot of
 * the observers on the caller's thread, then posts the report with query strings stripped from
 * every URL.
 */
package meco.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meco.core.InternalMeco;
import meco.logger.MLog;
import meco.statistic.ReportMgr;

public class MecoRenderLongTaskManager {
  private static final String TAG = "Meco.MecoRenderLongTaskManager";

  /**
   * Being volatile lets the double-checked locking in getInstance hand other threads a fully
   * constructed object.
   */
  private static volatile MecoRenderLongTaskManager instance;

  private final List<RenderLongTaskObserver> observerList;

  /**
   * Read when the posted report runs, not captured at the time of the event. A setLastVisibleUrl
   * call made in between changes what that report carries.
   */
  private String lastVisibleUrl;

  private MecoRenderLongTaskManager() {
    // The list is synchronized so add and remove can run alongside dispatch. onRenderLongTask
    // iterates a copy taken while holding the list's lock.
    observerList = Collections.synchronizedList(new ArrayList<>());
  }

  public static MecoRenderLongTaskManager getInstance() {
    if (instance == null) {
      synchronized (MecoRenderLongTaskManager.class) {
        if (instance == null) {
          instance = new MecoRenderLongTaskManager();
        }
      }
    }
    return instance;
  }

  private String getUrlWithoutQuery(String url) {
    if (TextUtils.isEmpty(url)) {
      return "";
    }
    // Keeps everything before the first "?", so "page?x=1" becomes "page". A null or empty input
    // gives "".
    return url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
  }

  /**
   * Nulls are ignored but duplicates are not, so an observer added twice is notified twice per
   * event.
   */
  public void addObserver(RenderLongTaskObserver observer) {
    if (observer != null) {
      observerList.add(observer);
    }
  }

  public void onRenderLongTask(String task, String pageUrl, String resourceUrl, long threshold, long beginTime, long endTime, boolean taskWasBlockedOrLowPriority) {
    MLog.i(TAG, "onRenderLongTask, task: %s, pageUrl: %s, resourceUrl: %s, threshold: %d, startTime: %d, endTime: %d, taskWasBlockedOrLowPriority: %b",
        task, pageUrl, resourceUrl, threshold, beginTime, endTime, taskWasBlockedOrLowPriority);
    List<RenderLongTaskObserver> observers;
    synchronized (observerList) {
      observers = new ArrayList<>(observerList);
    }
    for (RenderLongTaskObserver observer : observers) {
      if (observer != null) {
        observer.onRenderLongTask(task, pageUrl, resourceUrl, threshold, beginTime, endTime, taskWasBlockedOrLowPriority);
      }
    }
    // Posted with zero delay, after every observer has already returned, so building the report
    // stays off the caller's thread.
    InternalMeco.getInstance().getDelegate().getThreadDelegate().postOnWorkerThread(() -> {
      // The report is skipped only when both the page URL and the last visible URL are empty;
      // either one alone is enough to report.
      if (TextUtils.isEmpty(pageUrl) && TextUtils.isEmpty(lastVisibleUrl)) {
        return;
      }
      Map<String, String> commonLongProperties = new HashMap<>();
      commonLongProperties.put("last_visible_url", getUrlWithoutQuery(lastVisibleUrl));
      commonLongProperties.put("page_url", getUrlWithoutQuery(pageUrl));
      commonLongProperties.put("resource_url", getUrlWithoutQuery(resourceUrl));
      commonLongProperties.put("task_was_blocked_or_low_priority", String.valueOf(taskWasBlockedOrLowPriority));

      Map<String, String> simpleProperties = new HashMap<>();
      simpleProperties.put("task", task);

      Map<String, Long> newFloatProperties = new HashMap<>();
      newFloatProperties.put("threshold", threshold);
      // The duration is endTime minus beginTime. For example, beginTime 1000 and endTime 1350 give
      // task_time 350, reported next to the threshold.
      newFloatProperties.put("task_time", endTime - beginTime);
      ReportMgr.getInstance().getReporter().reportPMM(90984, commonLongProperties, simpleProperties, newFloatProperties);
    }, 0L);
  }

  public void removeObserver(RenderLongTaskObserver observer) {
    if (observer != null) {
      // List.remove drops only the first equal entry, so an observer added twice stays registered
      // once.
      observerList.remove(observer);
    }
  }

  /**
   * A plain write with no synchronization. The worker-thread lambda reads this field when it runs.
   */
  public void setLastVisibleUrl(String lastVisibleUrl) {
    this.lastVisibleUrl = lastVisibleUrl;
  }
}
