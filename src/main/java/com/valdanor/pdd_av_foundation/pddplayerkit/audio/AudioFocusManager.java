/*
 * Keeps an in-process stack of audio-focus requests from players and decides which one holds
 * focus. requestAudioFocus and abandonAudioFocus take a shared lock, add, update or remove a
 * request, and re-sort the stack so its last element is the owner. They then post callbacks to the
 * affected listeners: a request's duration hint as a gain, or that hint negated as a loss.
 * isFocusDeferred and isTopFocusOwner read the same stack. When an AB flag is on, a broadcast
 * receiver for Bluetooth headset and A2DP connection changes also forwards the current connection
 * state to weakly held HeadphoneListener entries.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.IntentSender;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Used as a process-wide singleton. It registers itself as a FeatureSwitchShell observer only from
 * the constructor, and only when the Bluetooth-report flag is on.
 */
public class AudioFocusManager implements FeatureSwitch.StateObserver {
    private static final String TAG = "AudioManagerShell";
    private static volatile AudioFocusManager instance;
    /**
     * Kept in comparator order after each change, so getLast() is the current focus owner. Entries
     * are matched by listener identity, and requestAudioFocus adds one only when none is found, so
     * each listener has at most one entry.
     */
    private LinkedList<AudioFocusRequest> focusStack = new LinkedList<>();
    /**
     * This fair lock guards focusStack in requestAudioFocus, abandonAudioFocus and
     * isFocusDeferred.
     */
    private ReentrantLock lock = new ReentrantLock(true);//fair
    private boolean focusLevelEnabled;
    private boolean headphoneReceiverRegistered = false;
    /**
     * Stays null unless ab_report_blt_audio_0698 was on at construction. References are weak, so
     * this set does not keep a listener alive.
     */
    public Set<WeakReference<HeadphoneListener>> headphoneListeners;
    private BroadcastReceiver headphoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            PlayerLogger.i(TAG, "", "bluetooth connect action: " + action);
            // The Bluetooth profile query runs on a compute task, and listeners are then called
            // back through a UI task carrying that result.
            ThreadPool.getInstance().computeTask(ThreadBiz.AVSDK, "AudioManagerShell#headphoneReceiver", new Runnable() {
                @Override
                public void run() {
                    if (NullSafeOps.safeStringEquals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, action) || NullSafeOps.safeStringEquals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, action)) {
                        // Reports whether any headset or A2DP profile is connected now, not the
                        // state of the device named in the intent.
                        final boolean connected = AudioFocusManager.getInstance().isBluetoothConnected();
                        ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "AudioManagerShell#headphoneReceiver", new Runnable() {
                            @Override
                            public void run() {
                                for (WeakReference<HeadphoneListener> item : headphoneListeners) {
                                    // Entries whose listener has been collected are skipped but
                                    // stay in the set.
                                    if (item.get() != null) {
                                        item.get().onHeadsetStateChanged(connected);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    };

    private AudioFocusManager() {
        focusLevelEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_audio_focus_level_6610",false);

        // With this flag off, no receiver or observer is set up and headphoneListeners stays null,
        // so addHeadphoneListener and removeHeadphoneListener do nothing.
        if (InnerPlayerGreyUtil.isABWithMemCache("ab_report_blt_audio_0698", false)) {
            headphoneListeners = new HashSet<WeakReference<HeadphoneListener>>();
            if (!FeatureSwitchShell.getInstance().isEnabled()) {
                registerHeadphoneReceiver();
            }
            FeatureSwitchShell.getInstance().registerObserver(this);
        }
    }

    public static AudioFocusManager getInstance() {
        // Double-checked locking; the volatile field makes a fully constructed instance visible to
        // threads that skip the synchronized block.
        if (null == instance) {
            synchronized (AudioFocusManager.class) {
                if (null == instance) {
                    instance = new AudioFocusManager();
                }
            }
        }
        return instance;
    }

    /**
     * 排序后栈尾的请求即为当前焦点拥有者
     */
    private void sortFocusStack(){
        // Sorts ascending, so the winner ends up last. Requests with a live owner rank above those
        // without one. Among live owners, focus-preferred ranks highest, then any request without
        // lowestOwner, then higher priority, then a later timestamp. For example, A (priority 1,
        // ts 100) and B (priority 2, ts 50), both non-lowest with the same preference, give [A,
        // B], and B owns focus.
        Collections.sort(focusStack, new Comparator<AudioFocusRequest>() {
            @Override
            public int compare(AudioFocusRequest o1, AudioFocusRequest o2) {
                int result = 0;
                PlayerController owner1 = o1.getOwner();
                PlayerController owner2 = o2.getOwner();
                if (owner1 != null && owner2 != null) {
                    if (owner1.isFocusPreferred() != owner2.isFocusPreferred()) {
                       return owner1.isFocusPreferred() ? 1:-1;
                    } else {
                        // A lowest-owner request sorts below any request without that flag,
                        // whatever their priorities.
                        if (o1.isLowestOwner() != o2.isLowestOwner() && (o1.isLowestOwner()||o2.isLowestOwner())) {
                            result = o1.isLowestOwner() ? -1:1;
                        } else {
                            if (o1.getPriority() != o2.getPriority()) {
                                result = o1.getPriority() < o2.getPriority() ? -1:1;
                            } else {
                                // Equal priorities fall back to recency. With timestamps 100 and
                                // 250, the 250 request goes on top, and requestAudioFocus
                                // refreshes the timestamp on every call.
                                result = o1.getTimestamp() != o2.getTimestamp() ? (o1.getTimestamp() < o2.getTimestamp() ? -1:1):0;
                            }
                        }
                    }
                } else {
                    // A request whose owner is null or collected sorts below one with a live
                    // owner. Two such requests compare equal, and Collections.sort is stable, so
                    // they keep their current order.
                    result = owner2 != null ? -1 : owner1 != null ? 1:0;
                }
                return result;
            }
        });
    }

    /**
     * Matches by reference, not equals(), and returns null when the listener has no entry.
     */
    private AudioFocusRequest findFocusRequest(AudioManager.OnAudioFocusChangeListener listener) {
        if (!focusStack.isEmpty()) {
            for(AudioFocusRequest item:focusStack) {
                if (item.getListener() == listener) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 监听蓝牙耳机连接状态
     */
    private void registerHeadphoneReceiver() {
        ThreadPool.getInstance().singleTask(ThreadBiz.AVSDK, "AudioManagerModule#registerHeadPhoneConntectReceiver", new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again because the task runs later than the caller's check and the
                    // switch may have changed meanwhile.
                    if (FeatureSwitchShell.getInstance().isEnabled()) {
                        return;
                    }
                    Context context = AVCommonShell.getInstance().getContext();
                    // headphoneReceiverRegistered keeps the receiver from being registered twice.
                    // A null context leaves the flag false, so a later call can try again.
                    if (context != null && !headphoneReceiverRegistered) {
                        PlayerLogger.i(TAG, "", "registerHeadPhoneConntectReceiver");
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                        IntentSender.registerReceiverSafe(context, headphoneReceiver, filter,
                                "com.valdanor.pdd_av_foundation.pddplayerkit.audio.AudioManagerShell$3", "run");
                        headphoneReceiverRegistered = true;
                    }
                } catch (Throwable throwable) {
                    PlayerLogger.e(TAG, "", NullSafeOps.safeThrowableMessage(throwable));
                }
            }
        });
    }

    /**
     * 通知焦点请求的监听者焦点改变
     * @param audioFocusRequest
     */
    private static void notifyFocusChange(final AudioFocusRequest audioFocusRequest, final int focusChange) {
        audioFocusRequest.dispatchFocusChange(focusChange);
    }

    public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, PlayerController owner,int durationHint, boolean lowestOwner, int priority) {
        try {
            lock.lock();
            if (null == listener) {
                return;
            }
            PlayerLogger.i(TAG, "", "ajustAudioFocus " + listener + " lowestOwner: " + lowestOwner + " durationHint: " + durationHint + " priority: " + priority + " size = " + focusStack.size());
            // The top is captured before any change, because it decides who must be told it lost
            // focus.
            AudioFocusRequest lastOriginal = (!focusStack.isEmpty() ? focusStack.getLast() : null);
            AudioFocusRequest audioFocusRequest = findFocusRequest(listener);
            if (null == audioFocusRequest) {
                audioFocusRequest = new AudioFocusRequest(listener, owner, durationHint, lowestOwner, priority, SystemClock.elapsedRealtime());
                focusStack.addLast(audioFocusRequest);
            } else {
                // An existing entry keeps its original owner and durationHint. Only lowestOwner,
                // priority and timestamp are refreshed, and the new timestamp wins ties.
                audioFocusRequest.setLowestOwner(lowestOwner);
                audioFocusRequest.setPriority(priority);
                audioFocusRequest.setTimestamp(SystemClock.elapsedRealtime());
            }
            sortFocusStack();

            AudioFocusRequest item = focusStack.getLast();
            // The caller ends up as owner.
            if (item.getListener() == listener) {
                PlayerLogger.i(TAG, "", "ajustAudioFocus dispatch onAudioFocusChange " + listener + " " + audioFocusRequest.getDurationHint());
                final AudioFocusRequest actualAudioFocusRequest = audioFocusRequest;
                // Gain is delivered only when the caller was not already on top, so repeat
                // requests from the owner get no second callback.
                if (null == lastOriginal || lastOriginal.getListener() != listener) {
                    PlayerThreadImpl.runOnUIThread(() -> notifyFocusChange(actualAudioFocusRequest, actualAudioFocusRequest.getDurationHint()));
                }
                // The displaced owner receives the new owner's hint negated. With AUDIOFOCUS_GAIN
                // (1), that is -1, which is AUDIOFOCUS_LOSS.
                if (null != lastOriginal && lastOriginal.getListener() != listener) {
                    PlayerLogger.i(TAG, "", "ajustAudioFocus dispatch onAudioFocusChange " + lastOriginal.getListener() + " " + -audioFocusRequest.getDurationHint());
                    final AudioFocusRequest actualLastOriginal = lastOriginal;
                    PlayerThreadImpl.runOnUIThread(() -> notifyFocusChange(actualLastOriginal, -actualAudioFocusRequest.getDurationHint()));
                }
            } else {
                // The caller ranks below the top, so it is told at once that it lost, using the
                // top's hint negated.
                PlayerLogger.i(TAG, "", "ajustAudioFocus dispatch onAudioFocusChange " + listener + " " + -item.getDurationHint());
                final AudioManager.OnAudioFocusChangeListener finalListener = listener;
                final AudioFocusRequest finalItem = item;
                PlayerThreadImpl.runOnUIThread(() -> finalListener.onAudioFocusChange(-finalItem.getDurationHint()));

                // The top itself changed to a request other than the caller, for example because
                // the caller's update dropped it from the top. The new top gets the old top's
                // hint. The old top gets the new top's hint negated, unless the old top is the
                // caller, which was already notified above.
                if (null != lastOriginal && lastOriginal.getListener() != finalItem.getListener()) {
                    PlayerLogger.i(TAG, "", "ajustAudioFocus dispatch onAudioFocusChange " + finalItem.getListener() + " " + lastOriginal.getDurationHint());
                    final AudioFocusRequest actualLastOriginal = lastOriginal;
                    PlayerThreadImpl.runOnUIThread(() -> {
                        notifyFocusChange(finalItem, actualLastOriginal.getDurationHint());
                        if (actualLastOriginal.getListener() != finalListener) {
                            PlayerLogger.i(TAG, "", "ajustAudioFocus dispatch onAudioFocusChange " + actualLastOriginal.getListener() + " " + -finalItem.getDurationHint());
                            notifyFocusChange(actualLastOriginal, -finalItem.getDurationHint());
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            PlayerLogger.e(TAG, "", "ajustAudioFocus failed " + throwable.getStackTrace());
        } finally {
            lock.unlock();
        }
    }

    /**
     * True when the listener holds a request but is not on top, meaning it is waiting behind
     * another. Reads the stack while holding the lock.
     */
    public boolean isFocusDeferred(AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener) {
        lock.lock();
        try {
            AudioFocusRequest audioFocusRequest = findFocusRequest(onAudioFocusChangeListener);
            boolean isTop = (!focusStack.isEmpty() && (focusStack.getLast().getListener() == onAudioFocusChangeListener));
            return (audioFocusRequest != null && !isTop) ? true:false;
        } finally {
            lock.unlock();
        }
    }

    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener, boolean lowestOwner){
        try {
            lock.lock();
            PlayerLogger.i(TAG, "", "abandonAudioFocus " + listener + " size = " + focusStack.size());
            if (null == listener || focusStack.isEmpty()) {
                return;
            }
            // The top and its hint are captured before removal so they can be handed to the next
            // owner.
            final boolean isTopFocusRequest = (focusStack.getLast().getListener() == listener);
            final AudioFocusRequest lastOriginal = focusStack.getLast();
            final int durationHint = lastOriginal.getDurationHint();
            final AudioFocusRequest discardFocusRequest = findFocusRequest(listener);
            // A request below the top is removed only when lowestOwner is passed. Otherwise it
            // stays queued and can still regain focus later.
            if (null != discardFocusRequest && (lowestOwner||isTopFocusRequest)) {
                focusStack.remove(discardFocusRequest);
            }
            // Only removing the top causes a handover. The new top receives the departing top's
            // durationHint, so a top that had requested 2 passes 2 on.
            if (!focusStack.isEmpty() && isTopFocusRequest) {
                sortFocusStack();
                final AudioFocusRequest item = focusStack.getLast();
                PlayerLogger.i(TAG, "", "dispatch onAudioFocusChange " + item.getListener() + " " + durationHint);
                PlayerThreadImpl.runOnUIThread(() -> notifyFocusChange(item, durationHint));
            }
        } catch (Throwable throwable) {
            PlayerLogger.e(TAG, "", "abandonAudioFocus failed " + throwable.getStackTrace());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false for an empty stack. A null listener also gives false, because
     * requestAudioFocus never stores a null listener.
     */
    public boolean isTopFocusOwner(AudioManager.OnAudioFocusChangeListener listener){
        return (!focusStack.isEmpty() && (focusStack.getLast().getListener() == listener));
    }

    public boolean isBluetoothConnected() {
        boolean hasConnectedBlt = false;
        try {
            // The default adapter is null when the device has no Bluetooth, and the result is then
            // false.
            BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (myBluetoothAdapter != null) {
                // Either the headset or the A2DP profile being connected counts as connected.
                hasConnectedBlt = BluetoothProfile.STATE_CONNECTED == SensitiveApiGuard.getProfileConnectionState(myBluetoothAdapter, BluetoothProfile.HEADSET) ||
                        BluetoothProfile.STATE_CONNECTED == SensitiveApiGuard.getProfileConnectionState(myBluetoothAdapter, BluetoothProfile.A2DP);
            }
            PlayerLogger.i(TAG, "", "bluetooth connected: " + hasConnectedBlt);
        } catch (Throwable throwable) {
            // Any failure is logged and the method returns false.
            PlayerLogger.e(TAG, "", NullSafeOps.safeThrowableMessage(throwable));
        }

        return hasConnectedBlt;
    }

    public void addHeadphoneListener(HeadphoneListener listener) {
        if (null != headphoneListeners) {
            // Duplicates are detected by reference among live entries, so adding the same listener
            // twice keeps one entry.
            for (WeakReference<HeadphoneListener> item:headphoneListeners) {
                if (item.get() == listener) {
                    return;
                }
            }
            headphoneListeners.add(new WeakReference<HeadphoneListener>(listener));
        }
    }

    public void removeHeadphoneListener(HeadphoneListener listener) {
        if (null != headphoneListeners) {
            WeakReference itemToRemove = null;
            // A null argument matches an entry whose listener has already been collected.
            for (WeakReference<HeadphoneListener> item:headphoneListeners) {
                if (item.get() == listener) {
                    itemToRemove = item;
                }
            }
            if (itemToRemove != null) {
                headphoneListeners.remove(itemToRemove);
            }
        }
    }

    public interface HeadphoneListener {
        /**
         * Receives true when a headset or A2DP profile is connected, as reported by
         * isBluetoothConnected.
         */
        void onHeadsetStateChanged(boolean hasBluetoothA2dpConnected);
    }
}
