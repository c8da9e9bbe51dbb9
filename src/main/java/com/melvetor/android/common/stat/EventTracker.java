/*
 * Singleton front end that filters tracking events and hands them to EventManager. Building the
 * instance registers a DauStatListener with EventTrackDispatcher, a TrackDataEventHandler with
 * EventListenerManager, and a config listener. report drops PERF events inside configured time
 * windows and persisted PV or EPV events that lack page_sn. It then merges the event's map and the
 * caller's map into one builder, adding rom_version for certain system events.
 */
package com.melvetor.android.common.stat;

import android.text.TextUtils;

import com.melvetor.android.common.stat.dau.DauStatListener;
import com.melvetor.android.common.util.RandomUtils;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.event.EventManager;
import com.valdanor.pinduoduo.event.listener.EventListenerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
  private static final Map<EventStat.TrackEvent, Long> lastReportTimes = new HashMap<>();

  private String ignorePerfConfigKey = "event_tracker.ignore_perf_time_range";

  static {
    initStatic();
  }

  private EventTracker() {
    EventTrackDispatcher.registerListener(new DauStatListener());
    // 事件监听
    EventListenerManager.getInstance().addListener(new TrackDataEventHandler());
    // Resetting nextUpdatePerfTime to 0 makes the next shouldIgnorePerf call reread the config,
    // because any current time is at least 0.
    Configuration.getInstance().registerListener(ignorePerfConfigKey, new ConfigChangeListener() {
      @Override
      public void onConfigChanged(String key, String value, String newValue) {
        if (!TextUtils.equals(key, ignorePerfConfigKey)) {
          return;
        }
        // config change
        nextUpdatePerfTime = 0;
      }
    });
    init();
  }

  /**
   * ignorePerfConfigKey 格式为： [{"begin": 1464064220000,"end": 1464065220000}] begin:丢弃打点开始时间, end:丢弃打点结束时间,
   * 毫秒值local_time(当前毫秒时间戳)
   */
  private boolean ignorePerf = false;
  private long nextUpdatePerfTime = 0;

  /**
   * Holder idiom: INSTANCE is created, and its listeners registered, only when getInstance first
   * touches this class.
   */
  private static class SingletonHolder {
    private static final EventTracker INSTANCE = new EventTracker();
  }

  public static final EventTracker getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Builds "_<local millis>_<random>". The random value is zero-padded to ten digits, which fits
   * any non-negative int, so 12345 becomes 0000012345.
   */
  public static String generateTrackId() {
    StringBuilder idBuilder = new StringBuilder();
    idBuilder.append("_");
    long now = TimeStamp.getRealLocalTime();
    idBuilder.append(now);
    idBuilder.append("_");
    idBuilder.append(String.format(Locale.US, "%010d",
        RandomUtils.getInstance().nextInt(Integer.MAX_VALUE)));
    return idBuilder.toString();
  }

  /**
   * Rereads the config only once the current time reaches nextUpdatePerfTime; between boundaries
   * it returns the cached ignorePerf answer.
   */
  private boolean shouldIgnorePerf() {
    long now = System.currentTimeMillis();
    if (now >= nextUpdatePerfTime) {
      updateIgnorePerfConfig(now);
    }
    return ignorePerf;
  }

  private void updateIgnorePerfConfig(long now) {
    // Both fields are reset first, so 0 can mean "no boundary found yet" in the min computation
    // below.
    ignorePerf = false;
    nextUpdatePerfTime = 0;
    String timeRange = Configuration.getInstance()
        .getConfiguration(ignorePerfConfigKey, "[]");
    Logger.i("Pdd.EventTrackerImpl", "ignorePerf config=%s", timeRange);
    if (!TextUtils.isEmpty(timeRange)) {
      JSONArray array = null;
      try {
        array = new JSONArray(timeRange);
      } catch (JSONException e) {
        Logger.e("Pdd.EventTrackerImpl", e);
      }
      if (array != null && array.length() > 0) {
        // For each entry, ignorePerf becomes true if now lies in [begin, end), and the nearest
        // future begin or end becomes nextUpdatePerfTime. With now=1000 and entries {500,2000} and
        // {1500,3000}, ignorePerf is true and the candidates 2000 and 1500 give 1500.
        for (int i = 0; i < array.length(); i++) {
          JSONObject obj = array.optJSONObject(i);
          if (obj != null) {
            // Missing keys read as 0, so an entry without begin and end is never in range and
            // never sets a boundary.
            long begin = obj.optLong("begin");
            long end = obj.optLong("end");
            if (now >= begin && now < end) { // now in range
              ignorePerf = true;
            }
            if (begin > now || end > now) {
              long compare = begin > now ? begin : end;
              if (nextUpdatePerfTime == 0) {
                nextUpdatePerfTime = compare;
              } else {
                nextUpdatePerfTime = Math.min(nextUpdatePerfTime, compare);
              }
            }
          }
        }
      }
    }
    // With no future boundary, the config is reread only after the change listener resets the time
    // to 0.
    if (nextUpdatePerfTime == 0) {
      nextUpdatePerfTime = Long.MAX_VALUE;
    }
    Logger.i("Pdd.EventTrackerImpl", "update ignorePerf=%b, nextUpdatePerfTime=%d", ignorePerf,
        nextUpdatePerfTime);
  }

  private static void initStatic() {

  }

  private void init() {

  }

  public void track(IEvent event, Map<String, String> valueMap) {
    report(null, event, valueMap, true);
  }

  public void report(String url, IEvent event, Map<String, String> valueMap,
      boolean persist) {
    if (event != null && event.op() == EventStat.OpType.PERF && shouldIgnorePerf()) {
      return;
    }

    // page_sn is enforced only for persisted reports; a non-persisted PV or EPV is sent without
    // it.
    if (persist && !isPageSnValid(event, valueMap)) {
      Logger.e("Pdd.EventTrackerImpl", "empty page_sn of PV or ePV, skip");
      return;
    }

    // The event's own map is added before the caller's map. Immediate sending follows
    // secureReport, and extra params come from localExtra; a null event gives a non-immediate send
    // with null extras and null event params.
    EventManager.EventBuilder builder = EventManager.newBuilder()
        .setPersist(persist)
        .setImmediate(event != null && event.secureReport())
        .setExtraParams(event != null ? event.localExtra() : null)
        .addParams(event != null ? event.valueMap() : null)
        .addParams(valueMap);

    if (!TextUtils.isEmpty(url)) {
      builder.setUrl(url);
    }

    if (isRomVersionEvent(event, valueMap)) {
      builder.addParam("rom_version", RomOsUtil.getRomVersion());
    }

    builder.send();
  }

  /**
   * Returns true only for EVENT ops whose sub_op is permission_check, screen_set or app_acted and
   * that have no rom_version yet. sub_op is read from the event's map, falling back to the
   * caller's map when empty.
   */
  private boolean isRomVersionEvent(IEvent event, Map<String, String> valueMap) {
    if (event == null) {
      return false;
    }
    if (event.op() != EventStat.OpType.EVENT) {
      return false;
    }

    String subOp = "";
    Map<String, String> valueDataMap = event.valueMap();
    if (valueDataMap != null) {
      subOp = valueDataMap.get("sub_op");
    }
    if (TextUtils.isEmpty(subOp)) {
      if (valueMap != null) {
        subOp = valueMap.get("sub_op");
      }
    }
    List<String> subOpList = Arrays.asList("permission_check",
        "screen_set", "app_acted");
    if (!subOpList.contains(subOp)) {
      return false;
    }

    // rom_version is read from the event's map whenever that map is non-null, and from the
    // caller's map only when it is null.
    String romVersion = "";
    if (valueDataMap != null) {
      romVersion = valueDataMap.get("rom_version");
    } else if (valueMap != null) {
      romVersion = valueMap.get("rom_version");
    }

    if (!TextUtils.isEmpty(romVersion)) {
      return false;
    }

    return true;
  }

  /**
   * A null event, or any op other than PV and EPV, passes; otherwise a non-empty page_sn is needed
   * in the caller's map or the event's map. TrackEvent maps never contain page_sn, so for them it
   * must come from the caller.
   */
  boolean isPageSnValid(IEvent event, Map<String, String> valueMap) {
    if (event == null) {
      return true;
    }

    if (event.op() != EventStat.OpType.PV && event.op() != EventStat.OpType.EPV) {
      return true;
    }

    if (valueMap != null && !TextUtils.isEmpty(valueMap.get("page_sn"))) {
      return true;
    }

    Map<String, String> eventValueMap = event.valueMap();
    if (eventValueMap != null && !TextUtils.isEmpty(eventValueMap.get("page_sn"))) {
      return true;
    }
    return false;
  }
}
