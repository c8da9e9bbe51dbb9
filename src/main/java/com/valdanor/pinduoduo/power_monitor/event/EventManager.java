/*
 * Turns app messages, system broadcasts and a periodic freeze check into Event objects and fans
 * them out to the listeners registered for each event id. The private constructor runs once,
 * through the holder on the first getInstance call; it builds the doze timer, registers the
 * broadcast and message receivers and starts the freeze timer, so obtaining the instance has these
 * side effects. Every producer goes through postEvent, which hands the event to an io task, and
 * dispatchEvent then reads listenersById under the same lock that addListener and removeListener
 * take. Screen-off starts the doze timer and screen-on stops it, while the freeze check re-reads
 * charging, screen and foreground state and posts corrective events when AppStateMonitor's
 * recorded state disagrees.
 */
package com.valdanor.pinduoduo.power_monitor.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;
import com.valdanor.pinduoduo.power_monitor.stats.PowerConfig;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.power_stats_sdk.timer.AbsTimer;
import com.valdanor.pinduoduo.power_stats_sdk.timer.IAbsTimerCallback;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class EventManager {

  /**
   * Maps an event id to the listeners that asked for it; a set is created on the first add for its
   * id and stays in the map after removals, even when empty. Every read and write happens under
   * lock.
   */
  private final Map<Integer, Set<IEventListener>> listenersById = new HashMap<>();

  private final Context context;

  /**
   * Taken by dispatchEvent, addListener and removeListener; onEvent must not add or remove
   * listeners for the id being dispatched, because dispatchEvent is iterating that set.
   */
  private final ReentrantLock lock;

  /**
   * Created in the constructor only when screen_off_timer is above 0; while it is null, screen-off
   * posts the doze event at once.
   */
  private AbsTimer dozeTimer;

  /**
   * Mirrors the inBackPlaying flag of liveBackgroundPlayStatusChanged messages and is read and
   * written only by the message receiver.
   */
  private boolean inBackground = false;
  /**
   * Timestamp of the last accepted front/back message; it starts at -1 so the first message is
   * accepted, even one without a timestamp (0).
   */
  private long lastForegroundChangeTime = -1;

  private final MessageReceiver messageReceiver =
      new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage message) {

          String msgName = message.name;
          // This name is subscribed to but never produces an event.
          if (TextUtils.equals(msgName, "ANT_ONLINE_STATE_CHANGED")) {
            return;
          }

          if (TextUtils.equals(msgName, "liveBackgroundPlayStatusChanged")) {
            JSONObject data = message.data;
            Logger.i("apm.power.EventManager", "pdd msg: " + msgName + " : " + (data == null ? " null": data));
            if (data != null) {
              boolean inBackPlaying = data.optBoolean("inBackPlaying", false);
              // Acts only when the flag changes, so repeated messages with the same value do
              // nothing.
              if (inBackground != inBackPlaying) {
                inBackground = inBackPlaying;
                // Leaving background play records the current wall-clock time as AppStateMonitor's
                // last record time.
                if (!inBackground) {
                  AppStateMonitor.getInstance().setLastRecordTime(System.currentTimeMillis());
                }
              }
            }

          }
          // 4750PDD 前后台切换
          Logger.i("apm.power.EventManager", "pdd msg: " + msgName + " : " + message.data);
          // The change timestamp carried by the message, or 0 when it carries none.
          long timestamp = getForegroundChangeTimestamp(message);
          // liveBackgroundPlayStatusChanged also reaches this switch, but no case matches it, so
          // it posts no event.
          switch (msgName) {
            case "app_go_to_back_4750":
              // Drops out-of-order messages: with lastForegroundChangeTime at 1000, a message
              // stamped 900 returns here, and so does one with no timestamp (0); an equal stamp
              // passes.
              if (timestamp < lastForegroundChangeTime) {
                return;
              }
              lastForegroundChangeTime = timestamp;
              // 1: 前后台状态，1 为后台
              postEvent(new Event(1, 1));
              break;
            case "app_go_to_front_4750":
              if (timestamp < lastForegroundChangeTime) {
                return;
              }
              lastForegroundChangeTime = timestamp;
              postEvent(new Event(1, 0));
              break;
            // Forwards the whole JsonMessage as the payload of id 6; this is the last case, so the
            // missing break has no effect.
            case "msc_page_change":
              // 6: 页面切换
              postEvent(new Event(
                      6,
                      message));
          }
        }
      };

  private final BroadcastReceiver sysEventReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          // A null intent becomes an empty action, which the check below ignores.
          String action = intent == null ? "" : intent.getAction();
          Logger.i("apm.power.EventManager", "sys event: " + action);
          if (TextUtils.isEmpty(action)) {
            return;
          }
          switch (action) {
            // Screen-off also arms the doze timer, which posts id 5 with 1 either later or at
            // once.
            case Intent.ACTION_SCREEN_OFF:
              // 2: 灭屏状态，1 为灭屏
              postEvent(new Event(2, 1));
              startDozeTimer();
              break;
            // Screen-on cancels any pending doze timer; stopDozeTimer always posts id 5 with 0.
            case Intent.ACTION_SCREEN_ON:
              postEvent(new Event(2, 0));
              stopDozeTimer();
              break;
            case Intent.ACTION_POWER_CONNECTED:
              /** 充电了 */
              // 4: 充电状态，0 为充电中
              postEvent(new Event(4, 0));
              break;
            case Intent.ACTION_POWER_DISCONNECTED:
              /** 充电断开 */
              postEvent(new Event(4, 1));
              break;
            default:
              break;
          }
        }
      };

  /**
   * Runs a repeating timer whose callback measures how late each tick arrives and treats a tick
   * far later than expected as the process having been frozen.
   */
  private void startFrozenDetection() {
    Logger.i("apm.power.EventManager", "start detecting fz");
    // Tick interval from PowerConfig, 5 by default; onTimer treats it as the expected number of
    // seconds between ticks.
    int freq = PowerConfig.getInstance().getInt("fz_detect_timer", 5);

    AbsTimer.register(
        new AbsTimer(
            freq,
            new IAbsTimerCallback() {
              // Elapsed-realtime seconds at the previous tick, reset after every tick.
              long lastTime = PowerUtils.getElapsedRealtimeSeconds();
              // True while a delayed handleFrozen task is pending, so overlapping late ticks
              // schedule at most one task.
              final AtomicBoolean handling = new AtomicBoolean(false);

              private void checkFrozen() {

                // Only checks when the recorded state is background or screen off; with the app in
                // the foreground and the screen on, nothing is scheduled.
                if (!AppStateMonitor.getInstance().isBackground()
                    && !AppStateMonitor.getInstance().isScreenOff()) {
                  return;
                }

                if (!handling.compareAndSet(false, true)) {
                  return;
                }

                // The re-check runs on the Papm pool after the 3 * 1000 delay, not inside the
                // timer callback.
                ThreadPool.getInstance()
                    .delayTask(
                        ThreadBiz.Papm,
                        "EventManager#handleFrozen",
                        new Runnable() {
                          @Override
                          public void run() {
                            // Clears the pending flag first so a later late tick can schedule
                            // again, and returns if the flag was already cleared.
                            if (!handling.compareAndSet(true, false)) {
                              return;
                            }

                            // Re-checks the recorded state, because it may have changed during the
                            // delay.
                            if (!AppStateMonitor.getInstance().isBackground()
                                && !AppStateMonitor.getInstance().isScreenOff()) {
                              return;
                            }

                            // Compares the live charging state with the recorded one and posts id
                            // 4 only when they differ, with 0 meaning charging.
                            boolean charging = PowerUtils.isBatteryCharging(context);
                            if (charging != AppStateMonitor.getInstance().isCharging()) {
                              postEvent(
                                  new Event(4, charging ? 0 : 1));
                              Logger.i(
                                  "apm.power.EventManager",
                                  "fz detect charging state has changed to " + charging);
                            }

                            // The same check for the screen: a mismatch posts id 2 and then id 5
                            // with the same value, so the doze state follows the screen.
                            boolean screenOff = !ScreenUtil.isScreenOn();
                            if (screenOff != AppStateMonitor.getInstance().isScreenOff()) {
                              postEvent(
                                  new Event(
                                      2, screenOff ? 1 : 0));
                              Logger.i(
                                  "apm.power.EventManager",
                                  "fz detect screen-off state has changed to " + screenOff);

                              if (screenOff) {
                                postEvent(
                                    new Event(
                                        5, 1));
                              } else {
                                postEvent(
                                    new Event(
                                        5, 0));
                              }
                            }

                            // 如果屏幕亮的话，那么应当为前台，一般不可能存在屏幕亮灭屏，但是前后台消息丢失的情况
                            if (!screenOff && AppStateMonitor.getInstance().isBackground()) {
                              if (PowerUtils.isAppForeground()) {
                                Logger.w(
                                    "apm.power.EventManager",
                                    "WARN: " + "fz detect pdd is fg, and the msg may be lost or delayed!");
                                postEvent(new Event(1, 0));
                              }
                            }
                          }
                        },
                        3 * 1000);
              }

              @Override
              public void onTimer() {
                long cur = PowerUtils.getElapsedRealtimeSeconds();
                // Lateness beyond the expected interval: with freq 5, lastTime 100 and cur 130,
                // timeout is 130 - 100 - 5 = 25, which exceeds 20 and counts as a freeze; cur 120
                // gives 15 and is ignored.
                long timeout = cur - lastTime - freq;
                if (timeout > 20) {
                  Logger.w(
                      "apm.power.EventManager",
                      "fz ? timeout "
                          + timeout
                          + ", bg "
                          + AppStateMonitor.getInstance().isBackground()
                          + ", screen off "
                          + AppStateMonitor.getInstance().isScreenOff()
                          + ", charging "
                          + AppStateMonitor.getInstance().isCharging());

                  // Schedules the state re-check, then posts id 3 with 0 for every late tick,
                  // whether or not a re-check was newly scheduled.
                  checkFrozen();

                  // 3: 冻结
                  postEvent(
                      new Event(3, 0));
                }
                // Re-reads the clock instead of reusing cur, so time spent logging and scheduling
                // is not counted against the next tick.
                lastTime = PowerUtils.getElapsedRealtimeSeconds();
              }
            }));
  }

  /** 启动休眠doze定时任务，超过一定时间后进入doze */
  private void startDozeTimer() {
    // Posts the doze event immediately when no timer exists or when registering it returns false.
    if (dozeTimer == null || !AbsTimer.register(dozeTimer)) {
      // 手动执行进入doze
      // 5: doze 状态，1 为进入
      postEvent(new Event(5, 1));
    }
  }

  /**
   * Unregisters the doze timer if there is one, and always posts id 5 with 0, whether or not doze
   * had been entered.
   */
  private void stopDozeTimer() {
    if (dozeTimer != null) {
      AbsTimer.unregister(dozeTimer);
    }
    postEvent(new Event(5, 0));
  }

  /**
   * Order matters here: context must be set before registerSysReceiver uses it, and lock must
   * exist before any receiver or timer can post, because dispatchEvent locks it.
   */
  private EventManager() {

    // 初始化 doze 任务
    int dozeTimerFreq = PowerConfig.getInstance().getInt("screen_off_timer", 12);
    if (dozeTimerFreq > 0) {
      dozeTimer =
          new AbsTimer(
              dozeTimerFreq,
              new IAbsTimerCallback() {
                @Override
                public void onTimer() {
                  Logger.i(
                      "apm.power.EventManager", "enter doze after screen off " + dozeTimerFreq);
                  postEvent(
                      new Event(
                          5, 1));
                  // Unregisters itself so doze is posted once per screen-off; startDozeTimer
                  // registers it again on the next screen-off.
                  AbsTimer.unregister(dozeTimer);
                }
              });
    }

    lock = new ReentrantLock();

    context = NewBaseApplication.getContext();

    registerSysReceiver();

    List<String> pddObserverMsgList = new ArrayList<>();
    pddObserverMsgList.add("app_go_to_front_4750");
    pddObserverMsgList.add("app_go_to_back_4750");
    pddObserverMsgList.add("ANT_ONLINE_STATE_CHANGED");
    pddObserverMsgList.add("liveBackgroundPlayStatusChanged");
    pddObserverMsgList.add("msc_page_change");

    // 注册监听 pdd 消息
    MessageCenter2.getInstance().registerReceivers(messageReceiver, pddObserverMsgList);

    Logger.i("apm.power.EventManager", "register msg");

    startFrozenDetection();
  }

  /**
   * Holder idiom: INSTANCE, and with it the constructor's registrations, is created when
   * getInstance first touches this class, and class initialization makes it a single instance.
   */
  public static class EventManagerHolder {
    private static final EventManager INSTANCE = new EventManager();
  }

  public static EventManager getInstance() {
    return EventManagerHolder.INSTANCE;
  }

  /**
   * Runs on the pool thread started by postEvent and calls each listener for event.id while
   * holding lock, so a slow onEvent delays other dispatches and any addListener or removeListener
   * call.
   */
  private void dispatchEvent(Event event) {
    lock.lock();
    try {
      // With no listeners for the id the event is dropped; nothing is kept for listeners added
      // later.
      Set<IEventListener> listeners = NullSafeOps.safeMapGet(listenersById, event.id);
      if (event.id == 6) {
        Logger.i("apm.power.EventManager", "dispatch id == " + listeners);
      }
      if(listeners != null) {
        for (IEventListener listener : listeners) {
          listener.onEvent(event);
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Each event becomes its own io task on the Papm pool, so callers, including the broadcast and
   * message callbacks, return without running listeners.
   */
  private void postEvent(final Event event) {
    ThreadPool.getInstance()
        .ioTask(
            ThreadBiz.Papm,
            "EventManager#handleEvent",
            new Runnable() {
              @Override
              public void run() {
                dispatchEvent(event);
              }
            });
  }

  /**
   * Returns 0 when the message has no data or no foreground_state_change_timestamp.
   */
  private long getForegroundChangeTimestamp(JsonMessage msg) {
    long timestamp = 0;
    JSONObject data = msg.data;

    if (data != null) {
      // 读取前后台切换时间戳，缺省为 0
      timestamp = data.optLong("foreground_state_change_timestamp", 0);
    }
    return timestamp;
  }

  private void registerSysReceiver() {
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_POWER_CONNECTED);
      filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

      IntentSender.registerReceiverSafe(context, sysEventReceiver, filter, "com.valdanor.pinduoduo.power_monitor.event.a_5", "a");

    } catch (Exception e) {
      Logger.e("apm.power.EventManager", e);
    }
  }

  /**
   * Registers the listener under each id returned by getEventIds; a null array registers nothing,
   * and adding the same listener twice leaves one entry per id because the sets are HashSets.
   */
  public void addListener(IEventListener listener) {
    int[] eventIds = listener.getEventIds();

    if(eventIds != null) {
      lock.lock();
      try {
        for(int i = 0, size = eventIds.length; i < size; i++) {
          int eventId = NullSafeOps.safeIntArrayGet(eventIds, i);
          Set<IEventListener> listeners = NullSafeOps.safeMapGet(listenersById, eventId);
          if (listeners == null) {
            listeners = new HashSet<>();
            NullSafeOps.safeMapPut(listenersById, eventId, listeners);
          }
          listeners.add(listener);
        }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Removes the listener from each id that getEventIds returns now, so those ids must match the
   * ones given at add time for a full removal; emptied sets stay in the map.
   */
  public void removeListener(IEventListener listener) {
    int[] eventIds = listener.getEventIds();

    if (eventIds != null) {
      lock.lock();
      try {
        for (int i = 0, size = eventIds.length; i < size; i++) {
          int eventId = NullSafeOps.safeIntArrayGet(eventIds, i);
          Set<IEventListener> listeners = NullSafeOps.safeMapGet(listenersById, eventId);
          if (listeners != null) {
            listeners.remove(listener);
          }
        }
      } finally {
        lock.unlock();
      }
    }
  }
}
