/*
 * Queues top-of-screen message toasts for one activity. show parses a push body, keeps the
 * container and its slide animations, and passes the toast DTO to appearView. appearView picks a
 * delay from the shared ViewState and the pending count, then posts showToast on a main-thread
 * handler. showToast builds a GlobalNotificationView and plays the slide-down. At animation start
 * it binds content and a click handler; at animation end it marks the state showing and posts an
 * auto-dismiss after displayDuration. disappear plays the slide-up and removes the view, and a
 * swipe-up can start it early. MsgPushManager is asked for the next queued push, or to retry this
 * one when it cannot be shown.
 */
package com.valdanor.station.msg.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.msg.bean.Message;
import com.valdanor.station.msg.service.MsgPushManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息 toast 通用处理类
 * <p>
 * 这个类处理一个toast消息的加载，设置，Animation，对应的消息停留时间这样的逻辑。
 *
 */
public class GlobalNotificationViewHolder {
    private static final String TAG = "GlobalNotifViewHolder";
    /**
     * Set by bind; used to navigate on click and to read page params for tracking.
     */
    private Activity activity;

    // 总体的 view 的root view , 做一些 animation 的时候需要使用。
    private ViewGroup rootView;
    // 控制唤起 view 和关闭 view 的状态。
    private ViewState viewState;
    // toast 唤起动画，每个处理对象只有一个
    private Animation appearAnimation;
    // toast 消失动画，每个处理对象只有一个
    private Animation disappearAnimation;

    /**
     * Main-thread handler that runs every delayed show, auto-dismiss, removal and next-push
     * callback; only the auto-dismiss callbacks carry their view as a token.
     */
    private final Handler handler = ThreadPool.getInstance().newMainHandler2(ThreadBiz.Tool, "GlobalNotificationViewHolder");
    /**
     * Defaults to 5000 ms. Each entity that carries a duration overwrites it, and nothing resets
     * it, so a later toast without a duration reuses the last value. It also sets the next-push
     * delay in scheduleOtherPush.
     */
    private long displayDuration = 5 * 1000L;
    /**
     * Most recently received push; the retry and next-push callbacks read it at the time they run.
     */
    private TitanPushMessage pushMessage;

    private GlobalNotificationView current;
    /**
     * Tracking ids from the latest show call, read by reportStat for both the display report and
     * later click reports.
     */
    private Message.TrackInfoDTO trackInfo;

    /**
     * Toasts posted but not yet started. Each one adds 2.5 s to the next toast's delay; appearView
     * raises it and showToast lowers it.
     */
    private int pendingCount = 0;
    /**
     * Top margin from the show call that last changed the container.
     */
    private int topMargin;

    /**
     * Delegates to bind, so the state starts at 3 (hidden) and the first toast gets no spacing
     * wait.
     */
    public GlobalNotificationViewHolder(Activity activity) {
        bind(activity);
    }

    private void appearView(final Message.MessageToastDTO entity) {
        // Without a state the push goes back to MsgPushManager for a later retry, while a missing
        // container simply drops the toast.
        if (viewState == null) {
            PLog.e(TAG, "mState is null, skip appearView");
            MsgPushManager.executeWithDelay(pushMessage);
            return;
        }
        if (rootView == null) {
            PLog.e(TAG, "mRootView is null in appearView, skip");
            return;
        }

        // 乘入队的消息数量以避免同时显示覆盖
        long delay = pendingCount * 2500L;
        // Example: with two toasts already waiting, delay is 2 × 2500 = 5000 ms, and this toast
        // becomes the third.
        pendingCount++;

        // 根据 mState 处理消息
        switch (viewState.getShowState()) {
            // 出现动画中
            case 0:
                // While the previous toast is still sliding in, a full extra 2.5 s is added; with
                // nothing pending that is 2500 ms.
                scheduleShow(delay + 2500L, entity);
                break;

            // 展示中
            case 1:
                //如果与上一个展示时间小于2.5s，先等待到2.5s
                long timeFromLastShow = TimeStamp.getRealLocalTimeV2() - viewState.getShowTime();
                // A negative gap means the clock went backwards and is treated as enough time
                // passed. Example: last shown 1000 ms ago with none pending gives 0 + 2500 − 1000
                // = 1500 ms, so shows start at least 2.5 s apart.
                if (timeFromLastShow > 2500L || timeFromLastShow < 0) {
                    scheduleShow(delay, entity);
                } else {
                    scheduleShow(delay + 2500L - timeFromLastShow, entity);
                }
                break;
            //隐藏消息不影响展示，直接展示
            case 2:
            case 3:
                scheduleShow(delay, entity);
                break;
            default:
                // Any state outside 0 to 3 hands the push back to MsgPushManager to retry later.
                MsgPushManager.executeWithDelay(pushMessage);
                break;
        }
    }

    /**
     * 绑定一个activity对象
     *
     * @param activity record current activity
     */
    public void bind(Activity activity) {
        // Rebinding replaces the activity and resets the state to 3, so the next toast skips the
        // spacing wait. The container, animations and pending count are kept.
        this.activity = activity;
        viewState = new ViewState();
        viewState.setShowState(3);
    }

    /**
     * 主要处理 view 显示，以及后续消息的处理
     *
     * @param entity msg toast
     */
    private void showToast(Message.MessageToastDTO entity) {
        // The pending count is lowered on both paths so later delays match what is still queued.
        if (rootView == null) {
            PLog.e(TAG, "mRootView is null in showAnimation, abort");
            pendingCount--;
            return;
        }

        pendingCount--;

        PLog.i(TAG, "Build GlobalNotificationViewNew");
        // Each toast gets its own view, already attached to the container by the constructor
        // before its animation starts.
        GlobalNotificationView notificationView = new GlobalNotificationView(rootView, topMargin);
        current = notificationView;
        View toastView = notificationView.getView();
        if (toastView == null) {
            PLog.e(TAG, "current.getView() returned null");
            return;
        }

        Context viewContext = toastView.getContext();
        if (viewContext != null) {
            setupGesture(viewContext, toastView);
        } else {
            Log.w(TAG, "View context is null, cannot set gesture");
        }

        // A null duration keeps whatever displayDuration was last set.
        if (entity != null && entity.duration != null) {
            displayDuration = UnboxGuard.unboxLong(entity.duration); // 设置需要展示的时间
        }
        if (appearAnimation == null) {
            PLog.e(TAG, "mAppearAnimation is null");
            return;
        }
        // appearAnimation is one object shared by all toasts, so this replaces the listener set
        // for the previous toast.
        appearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                PLog.i(TAG, "Show Global NotificationView:"
                        + NullSafeOps.safeObjectHashCode(notificationView) + ",entity:");

                // Content and the click handler are attached only when the slide-down actually
                // starts.
                notificationView.bind(entity);
                toastView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks count only in state 1, so taps during slide-in or slide-out are
                        // ignored. A click hides the banner at once, then opens the scheme if the
                        // activity is still alive.
                        if (viewState == null || viewState.getShowState() != 1) {
                            return;
                        }
                        notificationView.hide();
                        if (!isActivityAlive()) {
                            return;
                        }
                        if (entity == null) {
                            return;
                        }
                        openScheme(activity, entity.scheme_v2);
                    }
                });
                // When more pushes wait in MsgPushManager, the next one is requested after
                // displayDuration + 2 s; the default 5000 ms gives 7000 ms.
                if (MsgPushManager.getQueueSize() > 0) {
                    PLog.i(TAG, "MsgPushManager.getQueueSie() > 0");
                    scheduleOtherPush();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                NullSafeOps.setVisibility(toastView, View.VISIBLE);

                if (viewState != null) {
                    // State 1 and this show time are what appearView uses to space the next toast.
                    viewState.setShowState(1);
                    viewState.setShowTime(TimeStamp.getRealLocalTimeV2());// 记录展示时间

                    if (handler != null) {
                        // Auto-dismiss is posted on the shared handler with this toast's view as
                        // its token, so a swipe-up can cancel only this toast's dismissal.
                        handler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                // A view that has already been detached, such as one removed after
                                // a click, is skipped. disappear also returns for any view that is
                                // not VISIBLE.
                                if (toastView.getParent() != null) {
                                    disappear(toastView);
                                }
                                PLog.i(TAG, "onAnimationEnd");
                            }
                        }, toastView, SystemClock.uptimeMillis() + displayDuration);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        toastView.startAnimation(appearAnimation);
        if (viewState != null) {
            // Set right after starting, so a toast arriving during the slide-in waits a full extra
            // 2.5 s.
            viewState.setShowState(0);
        }
    }

    private void scheduleOtherPush() {
        if (handler == null) {
            PLog.e(TAG, "null");
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PLog.i(TAG, "dealOtherPush execute");
                // Removes whichever push pushMessage holds when this runs, then asks
                // MsgPushManager to start the next one.
                MsgPushManager.removePushMessage(pushMessage);
                MsgPushManager.processNextPush();
            }
        }, displayDuration + 2000L);
    }

    /**
     * 消失的操作，主要是播放动画。
     *
     * @param toastView toast view
     */
    private void disappear(final View toastView) {
        // A banner already hidden, for example by a click, is not animated again.
        if (toastView.getVisibility() != View.VISIBLE) {
            return;
        }

        // Without a slide-up animation the view is removed at once and the state goes straight to
        // 3.
        if (disappearAnimation == null) {
            // 没有动画直接移除
            if (toastView.getParent() instanceof ViewGroup) {
                ((ViewGroup) toastView.getParent()).removeView(toastView);
            }

            if (viewState != null) {
                viewState.setShowState(3);
            }
            return;
        }

        // startAnimation only schedules the animation for the next draw, so the listener set below
        // is in place before any callback fires.
        toastView.clearAnimation();
        toastView.startAnimation(disappearAnimation);

        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewState != null) {
                    viewState.setShowState(3);
                }
                if (handler != null) {
                    // Removal runs on a later handler pass, after this animation callback has
                    // returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (toastView.getParent() instanceof ViewGroup) {
                                ((ViewGroup) toastView.getParent()).removeView(toastView);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing so far
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (viewState != null) {
            // State 2 lasts until the end callback sets 3; appearView shows the next toast without
            // extra wait in either state.
            viewState.setShowState(2);
        }
    }

    /**
     * 处理上滑事件，做消失操作。
     *
     * @param context  应用于 gesture 的 context
     * @param toastView 上滑收起发生在哪个 view 上
     */
    private void setupGesture(Context context, final View toastView) {
        if (context == null) {
            return;
        }
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a mostly vertical scroll step of more than 4 dp counts. distanceY is the
                // previous y minus the current y, so it is positive when the finger moves up.
                if (Math.abs(distanceY) > Math.abs(distanceX) && distanceY > ScreenUtil.dip2px(4.0F)) {
                    // 只支持 SHOWING 时可以收起
                    PLog.i(TAG, viewState != null ? viewState.toString() : "mState is null");

                    if (viewState == null || viewState.getShowState() != 1) {
                        return true;
                    }

                    // Setting 2 before disappear makes further scroll events of the same swipe
                    // return early.
                    viewState.setShowState(2);

                    // 清除自动消失的定时
                    if (handler != null) {
                        // Only callbacks posted with this toast's view as token are removed, so
                        // delayed scheduleShow calls and the next-push callback are kept.
                        handler.removeCallbacksAndMessages(toastView);
                    }
                    disappear(toastView);

                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Toast不处理single tap
                return false;
            }
        });

        toastView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Scrolls handled by onScroll are consumed, but taps are not, so they reach the
                // view's own touch handling and fire the click listener.
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * Before API 18, isDestroyed is unavailable, so any non-null activity counts as alive.
     */
    private boolean isActivityAlive() {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return !activity.isDestroyed();
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * Schedule a show operation with delay, similar to showToast but with delay support
     *
     * @param delayMs delay before showing
     * @param entity  msg toast content
     */
    private void scheduleShow(long delayMs, Message.MessageToastDTO entity) {
        if (handler == null) {
            PLog.e(TAG, "mHandler is null");
            return;
        }
        // The entity is captured now; its view is only built when this callback runs.
        handler.postDelayed(() -> showToastNow(entity), delayMs);
    }

    /**
     * Schemes whose host is "package" open the main activity with a tab flag and the scheme
     * wrapped in JSON; any other scheme goes to RouteNavigator. A click report is sent only for a
     * non-empty scheme.
     */
    private synchronized void openScheme(Activity activity, String scheme) {
        if (!TextUtils.isEmpty(scheme)) {
            if (TextUtils.equals(UrlParser.parseUrl(scheme).host, "package")) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("msg_go_package_tab", true);
                JSONObject params = new JSONObject();
                try {
                    params.put("scheme", scheme);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bundle.putString("msg_go_package_tab_data", params.toString());
                Router.build("station_main_activity").with(bundle).go(this.activity);
            } else {
                RouteNavigator.getInstance().navigateByUrl(this.activity, scheme);
            }

            reportStat(true);
        }
    }

    /**
     * click is true for a tap and false for the display report sent from show. Nothing is sent
     * until a show call has set trackInfo.
     */
    private void reportStat(boolean click) {
        if (trackInfo != null) {
            try {
                Map<String, String> reportUrlParams = new HashMap<>();

                reportUrlParams.put("message_id", trackInfo.messageId);
                reportUrlParams.put("message_type", trackInfo.messageType);
                Map params = new HashMap<>();
                Activity ctx = activity;
                if (ctx instanceof BaseStationActivity) {
                    params.putAll(((BaseStationActivity) ctx).getPageParams());
                } else {
                    PLog.w(TAG, "mActivity is not instance of BaseStationActivity");
                }

                // When the activity reports page_sn "-1", the first added, visible
                // PDDStationFragment whose own page_sn is not "-1" supplies page_sn and a page_id
                // built from it plus a new track id.
                if (TextUtils.equals((CharSequence) NullSafeOps.safeMapGet(params, "page_sn"), "-1")) {
                    // page_sn 无效时，取当前可见 fragment 的 page_sn
                    Activity ctx2 = activity;
                    if (ctx2 instanceof FragmentActivity) {
                        List<Fragment> fragments = ((FragmentActivity) ctx2).getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            // 遍历到当前显示的fragment后结束循环
                            if (fragment != null && fragment.isAdded() && fragment.isVisible()) {
                                if (fragment instanceof PDDStationFragment) {
                                    String pageSn = (String) NullSafeOps.safeMapGet(((PDDStationFragment) fragment).getHeaders(), "page_sn");
                                    if (!TextUtils.equals(pageSn, "-1")) {
                                        params.put("page_sn", pageSn);
                                        params.put("page_id", pageSn + com.melvetor.android.common.stat.EventTracker.generateTrackId());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (TextUtils.equals((CharSequence) NullSafeOps.safeMapGet(params, "page_sn"), "-1")) {
                    params.put("page_sn", null); // 仍然是-1，设置为null
                }

                EventTracker.track("7391758", params, reportUrlParams, click);
            } catch (Exception e) {
                PLog.e(TAG, NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    private void showToastNow(Message.MessageToastDTO message) {
        showToast(message);
    }

    public void show(ViewGroup viewGroup, TitanPushMessage pushMessage, int topMargin) {
        this.pushMessage = pushMessage;
        if (viewGroup != null) {
            // The container is replaced whenever a different one arrives; topMargin and the
            // animations are taken from that call.
            if (rootView != viewGroup) {
                rootView = viewGroup;
                this.topMargin = topMargin;
                Context ctx = viewGroup.getContext();
                appearAnimation = AnimationUtils.loadAnimation(ctx, R.anim.top_slide_down);
                disappearAnimation = AnimationUtils.loadAnimation(ctx, R.anim.top_slide_up);
            }

            // The display report below is sent when the toast is queued, not when it appears.
            // Later clicks report with whatever trackInfo the latest show call set.
            Message message = JsonUtil.fromJson(pushMessage.msgBody, Message.class);
            appearView(message.getMessageToast());
            trackInfo = JsonUtil.convert(message.getTraceInfo(), Message.TrackInfoDTO.class);

            reportStat(false);
        } else {
            // Without a container the push goes back to MsgPushManager to retry.
            MsgPushManager.executeWithDelay(pushMessage);
        }
    }


    /**
     * 状态信息，除了用来控制消息的特殊逻辑之外，也在消息展示之外独立存在。
     */
    public static class ViewState {
        // 0 出现动画中，1 展示中，2 消失中，3 已消失
        private int showState;
        /**
         * Time from TimeStamp.getRealLocalTimeV2 at which the last toast finished sliding in.
         */
        private long showTime;
        private long vibratorTime;

        public int getShowState() {
            return showState;
        }

        public void setShowState(int showState) {
            this.showState = showState;
        }

        public long getShowTime() {
            return showTime;
        }

        public void setShowTime(long showTime) {
            this.showTime = showTime;
        }

        @Override
        public String toString() {
            return "State{" +
                    "showState=" + showState +
                    ", showTime=" + showTime +
                    ", vibratorTime=" + vibratorTime +
                    '}';
        }
    }
}
