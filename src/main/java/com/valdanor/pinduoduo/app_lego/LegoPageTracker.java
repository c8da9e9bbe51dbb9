/*
 * Collects performance metrics for one page and uploads them as a single report through
 * PmmReportUtil on an I/O thread. Values go into three concurrent maps: float metrics, string
 * values and tags. Timings are milliseconds since pageStartTime, and the constructor may move that
 * start back to a routing stamp taken from the Activity intent. Picture counts merged from a
 * PerfStatsCollector raise pendingPicCount. bind marks FMP and takes a snapshot of that count, and
 * each later picture recordValue call lowers the snapshot until recordOnload fires. trackPage adds
 * averages and tags, then reports at most once, while reportJson and reportResult let scripted
 * callers merge extra metrics or send their own report at once.
 */
package com.valdanor.pinduoduo.app_lego;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessInfo;
import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.app_lego.config.TrackerConfigLoader;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.PerfStatsCollector;
import com.valdanor.pinduoduo.lego.v8.context.PerfTracker2;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class LegoPageTracker implements PerfTracker2 {
   private Fragment fragment;
   /**
    * Float metrics for the final report. Timings are stored in ms relative to pageStartTime, and
    * flags or counters are stored as 1.0 or a count.
    */
   private Map<String, Float> floatMap = new ConcurrentHashMap();
   private Map<String, String> stringMap = new ConcurrentHashMap();
   private Map<String, String> tagMap = new ConcurrentHashMap();
   private String exprType;
   private long pageStartTime;
   private boolean rendered = false;
   private boolean reported = false;
   private boolean fmpMarked = false;
   /**
    * Number of pictures still pending when bind ran. Each finished picture lowers it, and reaching
    * zero triggers recordOnload.
    */
   private int fmpPendingCount = 0;
   private String pageName;
   private String pageType;
   private float clickCount = 0.0F;
   private int cellCount = 0;
   private float cellRenderTotal = 0.0F;
   private int pendingCount = 0;
   /**
    * Pictures announced by merged collectors minus pictures finished. bind treats zero or less as
    * nothing pending.
    */
   private int pendingPicCount = 0;
   private int picCount = 0;
   private float picDownloadTotal = 0.0F;
   private boolean initialized;
   /**
    * Readable log lines in the form "tag,200,message", appended by addLog.
    */
   final List<String> trackLog = new LinkedList();
   final Map<String, String> trackLogMap = new HashMap();
   /**
    * Window in ms from the tracker config, 1000 by default. A routing stamp closer than this to
    * page creation replaces pageStartTime.
    */
   private int fmpThreshold;
   /**
    * Wall-clock time, not elapsed realtime. It is exposed through getDuration.
    */
   private long routerTime;
   private boolean inBackground = false;
   private String ssrApi = "";
   /**
    * Highest state passed to setState so far. It starts at Integer.MIN_VALUE, so the first state
    * always counts as a rise.
    */
   private int lcpValue = Integer.MIN_VALUE;
   private boolean lcpReported = false;
   /**
    * When this flag is on, reportResult sends to the default group and ignores the caller's
    * groupId.
    */
   private boolean reportAbandon;

   private LegoPageTracker(Context context, Fragment fragment, String pageType) {
      this.reportAbandon = AbTest.isTrue("ab_fix_lego_report_abandon_52901", false);
      this.fragment = fragment;
      this.pageType = pageType;
      this.pageName = "";
      this.exprType = "null expr type";
      this.fmpThreshold = TrackerConfigLoader.getNewTrackerConfig().optInt("v8_fmp_threshold", 1000);
      // pageStartTime must be set before resolveRouterTime runs, because that method compares the
      // router stamp against it.
      this.pageStartTime = SystemClock.elapsedRealtime();
      this.routerTime = System.currentTimeMillis();
      this.resolveRouterTime(context, fragment);
      this.trackLog.clear();
      LegoLog.info("LegoV8.PTracker", "fmpThreshold: " + this.fmpThreshold);
   }

   /**
    * Sends one float metric straight away, on the I/O pool, with no tags. It does not touch any
    * tracker instance.
    */
   public static void reportPreInitTime(final float time) {
      final Map<String, String> stringParams = new HashMap();
      final Map<String, Float> floatParams = new HashMap();
      NullSafeOps.safeMapPut(floatParams, "load_legovm_preinit_time", time);
      ThreadPool.getInstance().ioTask(ThreadBiz.Lego, "LegoNewPageTracker#reportPreInitLegoVm", new Runnable() {
         @Override
         public void run() {
            PmmReportUtil.reportPmmAll(90720, (Map)null, stringParams, (Map)null, floatParams);
         }
      });
   }

   /**
    * Same as reportPreInitTime, except that the caller chooses the metric key.
    */
   public static void reportPreInitMetric(final String metricName, final float time) {
      final Map<String, String> stringParams = new HashMap();
      final Map<String, Float> floatParams = new HashMap();
      NullSafeOps.safeMapPut(floatParams, metricName, time);
      ThreadPool.getInstance().ioTask(ThreadBiz.Lego, "LegoNewPageTracker#reportPreInitLegoVm", new Runnable() {
         @Override
         public void run() {
            PmmReportUtil.reportPmmAll(90720, (Map)null, stringParams, (Map)null, floatParams);
         }
      });
   }

   /**
    * Overwrites any earlier value for the key, so repeated recordCount calls leave 1.0 and never
    * add up. An empty key is not stored but is still logged.
    */
   private void recordValue(String key, float value) {
      if (!TextUtils.isEmpty(key)) {
         NullSafeOps.safeMapPut(this.floatMap, key, value);
      }

      this.addLog(key, value + "");
   }

   /**
    * Returns the text after the first colon of the process name, so "pkg:render" gives "render". A
    * name with no colon gives "main", and any exception gives "".
    */
   private String getProcessName() {
      String processName = "";

      try {
         processName = ProcessUtils.getCurrentProcessName(NewBaseApplication.getContext());
         int runOnProcessIndex = processName.indexOf(":");
         if (runOnProcessIndex >= 0) {
            processName = processName.substring(runOnProcessIndex + 1);
         } else {
            processName = "main";
         }

         LegoLog.info("LegoV8.PTracker", "lego run on process: " + processName);
      } catch (Exception e) {
         LegoLog.error(this.ssrApi, "LegoV8.PTracker", "getProcessName error", e);
         return "";
      }

      return processName;
   }

   /**
    * Only Activity contexts are handled. The intent extras take priority, and fragment arguments
    * are used only when "_lego_router" is absent.
    */
   private void resolveRouterTime(Context context, Fragment fragment) {
      if (context instanceof Activity) {
         Activity activity = (Activity)context;
         long routerTime;
         if (activity.getIntent() != null && activity.getIntent().getExtras() != null && activity.getIntent().getExtras().containsKey("_lego_router")) {
            routerTime = activity.getIntent().getExtras().getLong("_lego_router");
            this.routerTime = activity.getIntent().getExtras().getLong("_lego_router_start");
            // "_lego_router" is read on the same clock as pageStartTime. The field routerTime
            // instead gets "_lego_router_start", which getDuration returns.
            LegoLog.info("LegoV8.PTracker", "router time: " + routerTime + ", page router cost: " + (this.pageStartTime - routerTime));
            // Count from the router time when the page was created soon enough after routing
            if (this.pageStartTime - routerTime < (long)this.fmpThreshold) {
               LegoLog.info("LegoV8.PTracker", "use router time: " + routerTime + ", ignored pageStartTime: " + this.pageStartTime);
               this.pageStartTime = routerTime;
            }

            long preExecTime = activity.getIntent().getExtras().getLong("_lego_preload_end", -1L);
            if (routerTime > 0L && preExecTime > 0L) {
               // The preload cost is only recorded when both stamps are positive. For example, a
               // router stamp of 4600 and a preload end of 4900 give 300.
               long preloadCost = preExecTime - routerTime;
               NullSafeOps.safeMapPut(this.floatMap, "le_v8_pre_ssr_cost", (float)preloadCost);
               LegoLog.info("LegoV8.PTracker", "preload cost: " + preloadCost);
            }
         } else if (fragment != null && fragment.getArguments() != null) {
            Bundle arguments = fragment.getArguments();
            routerTime = arguments.getLong("fixed_page_router_time");
            if (routerTime > 0L) {
               // Convert the elapsed-realtime stamp into wall-clock time
               this.routerTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - routerTime);
               // The argument is removed, so a later tracker built from the same arguments does
               // not reuse the stamp.
               arguments.remove("fixed_page_router_time");
               PLog.i("LegoV8.PTracker", "tryResolveLegoRouterTime bottomTabRouteTime: %d, pageRouteStart: %d", routerTime, this.routerTime);
            }
         }
      }

   }

   /**
    * The first recorded value for a key wins. Deltas of zero or less are dropped and leave the key
    * free for a later call. Example: a start of 1000 and a time of 1450 store 450.
    */
   private void recordTimeStamp(String key, long time) {
      if (this.floatMap.containsKey(key)) {
         return;
      }

      float delta = (float)(time - this.pageStartTime);
      LegoLog.info("LegoV8.PTracker", "recordTimeStamp: " + key + " = " + delta);
      if (delta > 0.0F) {
         NullSafeOps.safeMapPut(this.floatMap, key, delta);
         this.addLog(key, delta + "ms");
      }

   }

   public static LegoPageTracker create(Context context, Fragment fragment) {
      return new LegoPageTracker(context, fragment, "lego8");
   }

   @Override
   public void begin() {
      // Records the first call's offset as "le_v8_lcp". Later calls are ignored by
      // recordTimeStamp.
      this.recordTimeStamp("le_v8_lcp", SystemClock.elapsedRealtime());
   }

   @Override
   public void setState(int state) {
      // Only a state higher than any earlier one counts. Because recordTimeStamp keeps the first
      // value, "le_v8_lcp_a" holds the time of the first rise.
      if (state > this.lcpValue) {
         this.lcpValue = state;
         this.lcpReported = true;
         long now = SystemClock.elapsedRealtime();
         this.recordTimeStamp("le_v8_lcp_a", now);
         if ((float)(now - this.pageStartTime) < 1000.0F) {
            this.recordCount("le_v8_lcp_1");
         }

      }
   }

   /**
    * Records the onload offset and the number of pictures finished so far. It then dispatches
    * event 17, bracketed by wall-clock stamps on resultCallback.
    */
   public void recordOnload(LegoContext context) {
      long now = SystemClock.elapsedRealtime();
      if (now - this.pageStartTime < 1000L) {
         this.recordCount("le_v8_onload_1");
      }

      this.recordTimeStamp("le_v8_onload", now);
      this.recordValue("le_v8_pic_count", (float)this.picCount);
      context.resultCallback.onLoadStart = System.currentTimeMillis();
      context.dispatchEvent(17);
      context.resultCallback.onLoadEnd = System.currentTimeMillis();
   }

   @Override
   public void recordValue(String key, float value, LegoContext context) {
      this.picDownloadTotal += value;
      --this.pendingPicCount;
      ++this.picCount;
      // Onload fires once the images pending at FMP have all finished
      if (this.fmpMarked && this.fmpPendingCount > 0) {
         --this.fmpPendingCount;
         if (this.fmpPendingCount == 0) {
            this.recordOnload(context);
         }
      }

   }

   /**
    * Sets the key to 1.0 rather than incrementing it. Use markEvent to count.
    */
   public void recordCount(String key) {
      this.recordValue(key, 1.0F);
   }

   @Override
   public void markEvent(String key) {
      if (!TextUtils.isEmpty(key)) {
         Float val = (Float)NullSafeOps.safeMapGet(this.floatMap, key);
         float newCount;
         if (val != null) {
            float current = UnboxGuard.unboxFloat(val);
            newCount = current + 1.0F;
         } else {
            newCount = 1.0F;
         }

         NullSafeOps.safeMapPut(this.floatMap, key, newCount);
         this.addLog(key, "" + NullSafeOps.safeMapGet(this.floatMap, key));
      }

   }

   @Override
   public void endEvent(String key) {
      if (!TextUtils.isEmpty(key) && !this.floatMap.containsKey(key)) {
         float cost = (float)(SystemClock.elapsedRealtime() - this.pageStartTime);
         NullSafeOps.safeMapPut(this.floatMap, key, cost);
         this.addLog(key, cost + "ms");
      }

   }

   /**
    * Once "page_render_success" exists, "page_render_failed" is removed. A failure recorded after
    * a success is therefore dropped, and only success is reported.
    */
   public void recordRenderResult(boolean isSuccess) {
      this.rendered = true;
      this.recordValue(isSuccess ? "page_render_success" : "page_render_failed", 1.0F);
      if (this.floatMap.containsKey("page_render_success")) {
         this.floatMap.remove("page_render_failed");
      }

   }

   public void recordBackEvent() {
      // Only counts exits before the report is sent and before any render result. Example: 1500 ms
      // sets "exit_when_loading_2". At 5000 ms or more only "exit_when_loading" is set.
      if (!this.reported && !this.rendered) {
         NullSafeOps.safeMapPut(this.floatMap, "exit_when_loading", 1.0F);
         long cost = SystemClock.elapsedRealtime() - this.pageStartTime;
         PLog.i("LegoV8.PTracker", "record back event: " + cost);
         if (cost < 1000L) {
            NullSafeOps.safeMapPut(this.floatMap, "exit_when_loading_1", 1.0F);
         } else if (cost < 2000L) {
            NullSafeOps.safeMapPut(this.floatMap, "exit_when_loading_2", 1.0F);
         } else if (cost < 3000L) {
            NullSafeOps.safeMapPut(this.floatMap, "exit_when_loading_3", 1.0F);
         } else if (cost < 5000L) {
            NullSafeOps.safeMapPut(this.floatMap, "exit_when_loading_5", 1.0F);
         }
      }

   }

   public void recordFirstScreen() {
      long now = SystemClock.elapsedRealtime();
      this.recordTimeStamp("first_screen", now);
   }

   @Override
   public void merge(PerfTracker2 s) {
      if (s instanceof PerfStatsCollector) {
         this.pendingPicCount += s.getCount();
         this.putMetrics(((PerfStatsCollector)s).getMetrics());
      }

   }

   @Override
   public int getCount() {
      return this.pendingPicCount;
   }

   /**
    * Types 1 to 7 each set a flag and a time. Types 1 and 2 share "bundle_cache_time", so the
    * later call overwrites it. Any other type sets only "bundle_error". The key is used only for
    * logging.
    */
   public void recordBundleLoad(String key, int loadType, int cost) {
      if (loadType == 1) {
         this.recordValue("bundle_vita", 1.0F);
         this.recordValue("bundle_cache_time", (float)cost);
      } else if (loadType == 2) {
         this.recordValue("bundle_cache", 1.0F);
         this.recordValue("bundle_cache_time", (float)cost);
      } else if (loadType == 3) {
         this.recordValue("bundle_download", 1.0F);
         this.recordValue("bundle_download_time", (float)cost);
      } else if (loadType == 4) {
         this.recordValue("bundle_persistent_cache", 1.0F);
         this.recordValue("bundle_persistent_cache_time", (float)cost);
      } else if (loadType == 5) {
         this.recordValue("bundle_lds_vita", 1.0F);
         this.recordValue("bundle_lds_vita_time", (float)cost);
      } else if (loadType == 6) {
         this.recordValue("bundle_content", 1.0F);
         this.recordValue("bundle_content_time", (float)cost);
      } else if (loadType == 7) {
         this.recordValue("bundle_template", 1.0F);
         this.recordValue("bundle_template_time", (float)cost);
      } else {
         this.recordValue("bundle_error", 1.0F);
      }

      PLog.i("LegoV8.PTracker", "recordBundleLoad: " + key + ", loadType=" + loadType + ", timeCost=" + cost);
   }

   /**
    * Runs once, guarded by reported. It adds averages (4 pictures totalling 800 ms give 200) and
    * the click and background flags, and fills tagMap before the upload is queued. The live maps
    * are handed to the runnable.
    */
   public void trackPage() {
      if (!this.reported && (this.initialized || this.fragment != null)) {
         NullSafeOps.safeMapPut(this.floatMap, "le_v8_cell_render", this.cellCount > 0 ? this.cellRenderTotal / (float)this.cellCount : 0.0F);
         NullSafeOps.safeMapPut(this.floatMap, "le_v8_pic_download", this.picCount > 0 ? this.picDownloadTotal / (float)this.picCount : 0.0F);
         NullSafeOps.safeMapPut(this.floatMap, "le_v8_click_count", this.clickCount);
         NullSafeOps.safeMapPut(this.floatMap, "le_v8_clicked", this.clickCount > 0.0F ? 1.0F : 0.0F);
         NullSafeOps.safeMapPut(this.floatMap, "le_v8_app_background", this.inBackground ? 1.0F : 0.0F);
         if (!TextUtils.isEmpty(this.pageName)) {
            NullSafeOps.safeMapPut(this.tagMap, "page_name", this.pageName);
         }

         NullSafeOps.safeMapPut(this.tagMap, "expr_type", this.exprType);
         NullSafeOps.safeMapPut(this.tagMap, "page_type", this.pageType);
         NullSafeOps.safeMapPut(this.tagMap, "page_process", this.getProcessName());
         NullSafeOps.safeMapPut(this.tagMap, "lego_ssr_api", this.ssrApi);
         LegoLog.info("LegoV8.PTracker", "tags: " + this.tagMap.toString() + ", floatMap: " + this.floatMap.toString() + ", stringMap: " + this.stringMap.toString());
         ThreadPool.getInstance().ioTask(ThreadBiz.Lego, "LegoNewPageTracker#trackPage", new Runnable() {
            @Override
            public void run() {
               PmmReportUtil.reportPmmAll(90720, LegoPageTracker.this.tagMap, LegoPageTracker.this.stringMap, (Map)null, LegoPageTracker.this.floatMap);
            }
         });
         this.reported = true;
      }

   }

   @Override
   public void reportJson(JSONObject json) {
      JSONObject params = json.optJSONObject("params");
      JSONObject tags = json.optJSONObject("tags");
      String pageName = json.optString("pageName");
      // 90720 is the default group when the JSON gives none.
      int groupId = json.optInt("groupId", 90720);
      boolean uploadNow = ValueConverter.toBoolean(json.opt("uploadNow"));
      if (uploadNow && params != null) {
         this.reportResult(groupId, pageName, params, tags);
      } else {
         try {
            if (params != null) {
               Iterator keys = params.keys();

               while(keys.hasNext()) {
                  String key = (String)keys.next();
                  Object val = params.opt(key);
                  if (val instanceof Number) {
                     this.floatMap.put(key, ValueConverter.toFloat(val));
                  } else if (val instanceof String) {
                     this.stringMap.put(key, (String)val);
                  }
               }
            }

            if (tags != null) {
               Iterator keys = tags.keys();

               while(keys.hasNext()) {
                  String key = (String)keys.next();
                  Object val = tags.opt(key);
                  this.tagMap.put(key, String.valueOf(val));
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   @Override
   public void reportResult(int groupId, String pageName, JSONObject params, JSONObject tags) {
      Map<String, String> stringParams = new HashMap();
      Map<String, Float> floatParams = new HashMap();

      try {
         Iterator keys = params.keys();

         while(keys.hasNext()) {
            String key = (String)keys.next();
            Object val = params.opt(key);
            if (val instanceof Number) {
               floatParams.put(key, ValueConverter.toFloat(val));
            } else if (val instanceof String) {
               stringParams.put(key, (String)val);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      Map<String, String> tagParams = new HashMap();
      // An empty pageName falls back to this tracker's page name.
      NullSafeOps.safeMapPut(tagParams, "page_name", TextUtils.isEmpty(pageName) ? this.pageName : pageName);
      NullSafeOps.safeMapPut(tagParams, "page_type", "lego8");
      NullSafeOps.safeMapPut(tagParams, "lego_ssr_api", this.ssrApi);
      NullSafeOps.safeMapPut(tagParams, "expr_type", this.exprType);
      if (tags != null) {
         Iterator keys = tags.keys();

         while(keys.hasNext()) {
            String key = (String)keys.next();
            NullSafeOps.safeMapPut(tagParams, key, String.valueOf(tags.opt(key)));
         }
      }

      PmmReportUtil.reportPmmAll(this.reportAbandon ? 90720 : groupId, tagParams, stringParams, (Map)null, floatParams);
      LegoLog.info("LegoV8.PTracker", "trackNow groupId: " + groupId + ", tagMap: " + tagParams.toString() + ", stringMap: " + stringParams.toString() + ", floatMap: " + floatParams.toString());
   }

   /**
    * Null versions are stored as "". The log shows "null" for null or empty values.
    */
   public void recordSsrPreload(String url, String ssrVersion, String cachedVersion, String vitaVersion, boolean reset, String unifyVersion) {
      LegoLog.info("LegoV8.PTracker", SafeCalls.formatSafely("ssr preload, ssrPath=%s ssr_version=%s cached_version= %s vita_version=%s ", url, ssrVersion, cachedVersion, vitaVersion));
      NullSafeOps.safeMapPut(this.stringMap, "le_version_ssr", ssrVersion == null ? "" : ssrVersion);
      NullSafeOps.safeMapPut(this.stringMap, "le_version_cache", cachedVersion == null ? "" : cachedVersion);
      NullSafeOps.safeMapPut(this.stringMap, "le_version_vita", vitaVersion == null ? "" : vitaVersion);
      NullSafeOps.safeMapPut(this.stringMap, "le_version_current", unifyVersion == null ? "" : unifyVersion);
      NullSafeOps.safeMapPut(this.floatMap, "le_version_reset", reset ? 1.0F : 0.0F);
      this.addLog("le_version_ssr", TextUtils.isEmpty(ssrVersion) ? "null" : ssrVersion);
      this.addLog("le_version_cache", TextUtils.isEmpty(cachedVersion) ? "null" : cachedVersion);
      this.addLog("le_version_vita", TextUtils.isEmpty(vitaVersion) ? "null" : vitaVersion);
      this.addLog("le_version_current", TextUtils.isEmpty(unifyVersion) ? "null" : unifyVersion);
      this.addLog("le_version_reset", reset ? "true" : "false");
   }

   @Override
   public void attach(LegoContext legoContext) {
   }

   public void setExprType(String expr) {
      PLog.i("LegoV8.PTracker", "setExprType: %s", expr);
      this.exprType = expr;
   }

   public String getExprType() {
      return this.exprType;
   }

   public void setSsrApi(String ssrApi) {
      // Null becomes "", so the tag put in trackPage and reportResult always has a value.
      this.ssrApi = ssrApi == null ? "" : ssrApi;
   }

   public void setPageName(String pageName) {
      // Empty names are ignored, but a later non-empty name replaces the current one.
      if (!TextUtils.isEmpty(pageName)) {
         this.pageName = pageName;
      }

   }

   public String getPageName() {
      return this.pageName;
   }

   /**
    * Going to the background before FMP counts as leaving while loading. Coming back to the
    * foreground after FMP clears those flags, for example when FMP was marked while in the
    * background.
    */
   public void setForeground(boolean foreground) {
      this.inBackground = !foreground;
      PLog.i("LegoV8.PTracker", "setForeground: isMarkFmp=" + this.fmpMarked + ", isBackground=" + this.inBackground);
      if (!this.fmpMarked && this.inBackground) {
         this.recordBackEvent();
      }

      if (this.fmpMarked && foreground) {
         this.floatMap.remove("exit_when_loading");
         this.floatMap.remove("exit_when_loading_1");
         this.floatMap.remove("exit_when_loading_2");
         this.floatMap.remove("exit_when_loading_3");
         this.floatMap.remove("exit_when_loading_5");
      }

   }

   /**
    * The "pageName" query parameter of ssrPath is used first. urlAfterParse is only consulted if
    * no name has been found.
    */
   public void parsePageName(String ssrPath, String urlAfterParse) {
      String pageName;
      if (ssrPath != null) {
         pageName = UriParamGuard.getQueryParameterSafe(Uri.parse(NullSafeOps.safeStringTrim(ssrPath)), "pageName");
         this.setPageName(pageName);
      }

      if (urlAfterParse != null && TextUtils.isEmpty(this.pageName)) {
         pageName = UriParamGuard.getQueryParameterSafe(Uri.parse(NullSafeOps.safeStringTrim(urlAfterParse)), "pageName");
         this.setPageName(pageName);
      }

   }

   /**
    * "le_v8_oncreate" holds the time from the page start to this call and keeps its first value.
    */
   public void recordPageStart() {
      this.recordValue("page_start", 1.0F);
      this.endEvent("le_v8_oncreate");
      LegoLog.info("LegoV8.PTracker", "page start time: " + this.pageStartTime);
   }

   @Override
   public long getStartTime() {
      return this.pageStartTime;
   }

   @Override
   public long getDuration() {
      return this.routerTime;
   }

   @Override
   public Map<String, Object> getExtras2() {
      Map<String, Object> map = new HashMap();
      if (this.floatMap != null) {
         map.putAll(this.floatMap);
      }

      if (this.stringMap != null) {
         map.putAll(this.stringMap);
      }

      if (this.tagMap != null) {
         map.putAll(this.tagMap);
      }

      return map;
   }

   public void addLog(String tag, String message) {
      this.trackLog.add(tag + "," + 200 + "," + message);
   }

   /**
    * Keyed by name, so a later call replaces the earlier entry.
    */
   public void addExtra(String key, String value) {
      NullSafeOps.safeMapPut(this.trackLogMap, key, key + "," + 200 + "," + value);
   }

   public void recordElParser(float cost) {
      NullSafeOps.safeMapPut(this.floatMap, "le_v8_el_parser", cost);
      this.addLog("le_v8_el_parser", cost + "ms");
   }

   /**
    * Lifetime in seconds, rounded to one decimal place. For example, 12,345 ms becomes 12.3.
    */
   public void recordProcessLifetime() {
      long lifeTime = System.currentTimeMillis() - ProcessInfo.appCreateTime;
      float time = NumberUtils2.parseFloat(SafeCalls.formatSafely("%.1f", (double)lifeTime / 1000.0));
      NullSafeOps.safeMapPut(this.floatMap, "process_lifetime", time);
      this.addLog("process_lifetime", time + "ms");
   }

   @Override
   public void recordMetric(String key, float value, boolean accumulated) {
   }

   @Override
   public void putMetric(String key, float value) {
      NullSafeOps.safeMapPut(this.floatMap, key, value);
      this.addLog(key, value + "ms");
   }

   @Override
   public void finish() {
      ++this.clickCount;
      this.addExtra("le_v8_click_count", "" + this.clickCount);
   }

   public void recordMainTask(long time) {
      // A non-positive time means the current moment is used.
      this.recordTimeStamp("le_v8_main", time <= 0L ? SystemClock.elapsedRealtime() : time);
   }

   public void recordPreTask(long time) {
      this.recordTimeStamp("le_v8_pre_task", time <= 0L ? SystemClock.elapsedRealtime() : time);
   }

   public void recordGetConfig(long getConfigCost) {
      // Only positive values are passed on. recordTimeStamp measures them against pageStartTime
      // and keeps the first one.
      if (getConfigCost > 0L) {
         this.recordTimeStamp("le_v8_get_config", getConfigCost);
      }

   }

   public void recordFirstPaint() {
      long now = SystemClock.elapsedRealtime();
      if (now - this.pageStartTime < 1000L) {
         this.recordCount("le_v8_fp_1");
      }

      this.recordTimeStamp("le_v8_fp", now);
   }

   @Override
   public void bind(LegoContext context) {
      long now = SystemClock.elapsedRealtime();
      float cost = (float)(now - this.pageStartTime);
      this.fmpMarked = true;
      this.fmpPendingCount = this.pendingPicCount;
      if (cost < 1000.0F) {
         this.recordCount("le_v8_fmp_1");
      }

      this.recordTimeStamp("le_v8_fmp", now);
      this.recordRenderResult(true);
      if (this.fmpPendingCount <= 0) {
         this.recordOnload(context);
      }

   }
}
