/*
 * Listens for system volume-change broadcasts and forwards changes on the music stream to a single
 * listener. The observer builds its broadcast receiver at construction, and registerReceiver adds
 * it for the volume-changed action on a background task, choosing the executor from a cached
 * experiment flag. The receiver holds the observer only weakly and reads its listener when a
 * broadcast arrives, so setListener can be called before or after registration. With no listener
 * set, matching broadcasts are logged and dropped.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ThreadManagerShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.IntentSender;

import java.lang.ref.WeakReference;

public class VolumeChangeObserver {

    /**
     * Fired once per music-stream volume broadcast; it carries no volume value, so implementers
     * must read the volume themselves.
     */
    public interface VolumeChangeListener {
        void onVolumeChanged();
    }

    private final Context context;

    VolumeReceiver receiver;

    private VolumeChangeListener listener;

    /**
     * Instance hash used only as a log tag to tell observers apart.
     */
    private String tag = "" + NullSafeOps.safeObjectHashCode(this);

    /**
     * Read once per instance; it picks which executor runs the registration and whether that step
     * is logged.
     */
    private boolean volumeFixEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_volumn_receiver_0681", false);

    public VolumeChangeObserver(Context ctx) {
        this.receiver = new VolumeReceiver(this);
        this.context = ctx;
    }

    public void setListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Registration is queued rather than done inline, so the receiver may not be active when this
     * returns; each call queues another registration of the same receiver.
     */
    public void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        if (volumeFixEnabled) {
            ThreadPool.getInstance().singleTask(ThreadBiz.AVSDK, "VolumeChangeObserver#registerReceiver", new Runnable() {
                @Override
                public void run() {
                    PlayerLogger.i("VolumeChangeObserver", tag, "registerReceiver");
                    IntentSender.registerReceiverSafe(context, receiver, filter, "com.valdanor.pdd_av_foundation.playcontrol.utils.e_0$3", "run");
                }
            });
        } else {
            ThreadManagerShell.getInstance().computeTask("VolumeChangeObserver#registerReceiver", new Runnable() {
                @Override
                public void run() {
                    IntentSender.registerReceiverSafe(context, receiver, filter, "com.valdanor.pdd_av_foundation.playcontrol.utils.e_0$4", "run");
                }
            });
        }
    }

    private static class VolumeReceiver extends BroadcastReceiver {

        /**
         * Weak so the registered receiver does not keep the observer alive; once the observer is
         * collected, broadcasts are ignored.
         */
        private final WeakReference<VolumeChangeObserver> outerRef;

        public VolumeReceiver(VolumeChangeObserver outer) {
            outerRef = new WeakReference<>(outer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NullSafeOps.safeStringEquals("android.media.VOLUME_CHANGED_ACTION", action)) {
                // A missing extra yields -1, which never matches the music stream, so such
                // broadcasts are ignored.
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (streamType == AudioManager.STREAM_MUSIC) {
                    VolumeChangeObserver outer = outerRef.get();
                    if (outer != null) {
                        PlayerLogger.i("VolumeChangeObserver", "", "volume change");
                        if (outer.listener != null) {
                            outer.listener.onVolumeChanged();
                        }
                    }
                }
            }
        }
    }
}
