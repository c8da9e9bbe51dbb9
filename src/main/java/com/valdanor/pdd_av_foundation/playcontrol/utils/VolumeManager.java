/*
 * Keeps a process-wide mute state for the music stream and tells registered player controllers
 * when the volume drops to zero. The first addListener call wires a VolumeChangeObserver to this
 * singleton, registers it and takes an initial reading. Each later volume broadcast triggers
 * refreshVolumeState, which reads the volume on a compute task, caches the mute flag and, on zero,
 * posts an event to each live controller on the UI thread. isMuted prefers the cached flag and
 * queries AudioManager directly only until the first reading lands.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.media.AudioManager;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ThreadManagerShell;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class VolumeManager implements FeatureSwitch.StateObserver {

    private static volatile VolumeManager instance;

    /**
     * Cached result of the last reading; meaningful only once hasVolumeRecord is true.
     */
    private final AtomicBoolean muted = new AtomicBoolean(false);

    private final AtomicBoolean hasVolumeRecord = new AtomicBoolean(false);

    /**
     * Flips to true on the first addListener, so observer setup runs once for the life of the
     * singleton.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private volatile AudioManager audioManager;

    private final ReentrantLock lock = new ReentrantLock();

    private final VolumeChangeObserver volumeChangeObserver = new VolumeChangeObserver(AVCommonShell.getInstance().getContext());

    /**
     * Duplicates are allowed; entries whose controller was collected stay in the list and are
     * skipped when notifying.
     */
    private final List<WeakReference<InnerPlayController>> listeners = new ArrayList<>();

    private boolean fixAnrEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_volume_observer_anr_0677", false);

    private boolean deferredRegister = false;

    private final VolumeChangeObserver.VolumeChangeListener observerListener = new VolumeChangeObserver.VolumeChangeListener() {
        @Override
        public void onVolumeChanged() {
            // Goes through the singleton, which is the only instance because the constructor is
            // private.
            VolumeManager.getInstance().refreshVolumeState();
        }
    };


    private VolumeManager() {
        if (fixAnrEnabled) {
            FeatureSwitchShell.getInstance().registerObserver(this);
        }
    }

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * threads that skip the lock.
     */
    public static VolumeManager getInstance() {
        if (instance == null) {
            synchronized (VolumeManager.class) {
                if (instance == null) {
                    instance = new VolumeManager();
                }
            }
        }
        return instance;
    }

    private void refreshVolumeState() {
        ThreadManagerShell.getInstance().computeTask("VolumeUtils#getCurrentVolume", new Runnable() {
            @Override
            public void run() {
                ensureAudioManager();
                if (audioManager != null) {
                    int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    PlayerLogger.i("VolumeUtils", "", "curVolume is " + curVolume);
                    // For example, a reading of 3 stores muted=false and sends no event, while a
                    // reading of 0 stores muted=true and notifies every live controller.
                    muted.set(curVolume == 0);
                    hasVolumeRecord.set(true);
                    if (curVolume == 0) {
                        ThreadManagerShell.getInstance().uiTask("VolumeUtils#postMute", new Runnable() {
                            @Override
                            public void run() {
                                Iterator iterator = NullSafeOps.safeListIterator(listeners);
                                while (iterator.hasNext()) {
                                    InnerPlayController controller = ((WeakReference<InnerPlayController>) iterator.next()).get();
                                    if (controller != null) {
                                        controller.submitPlayerEvent(1024, null);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    public boolean isMuted() {
        PlayerLogger.i("VolumeUtils", "", "hasRecord: " + hasVolumeRecord);
        if (hasVolumeRecord.get()) {
            return muted.get();
        } else {
            ensureAudioManager();
            // Without an AudioManager this reports not muted.
            return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        }
    }

    public void addListener(InnerPlayController listener) {
        WeakReference<InnerPlayController> ref = new WeakReference<>(listener);
        listeners.add(ref);
        // getAndSet lets only the first caller continue, even when calls are concurrent.
        if (started.getAndSet(true)) {
            return;
        }
        volumeChangeObserver.setListener(observerListener);
        if (fixAnrEnabled && !FeatureSwitchShell.getInstance().isEnabled()) {
            volumeChangeObserver.registerReceiver();
            deferredRegister = true;
        } else {
            volumeChangeObserver.registerReceiver();
        }
        ensureAudioManager();
        refreshVolumeState();
    }

    public void removeListener(InnerPlayController listener) {
        Iterator iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            WeakReference<InnerPlayController> ref = (WeakReference<InnerPlayController>) iterator.next();
            // Compares by identity and stops at the first match, so a controller added twice needs
            // two calls to be fully removed.
            if (ref.get() == listener) {
                listeners.remove(ref);
                break;
            }
        }
    }

    /**
     * The lock ensures that only one thread performs the lookup at a time; a null result leaves
     * the field null, so the next call tries again.
     */
    public void ensureAudioManager() {
        if (audioManager != null) {
            return;
        }
        try {
            lock.lock();
            if (audioManager == null) {
                audioManager = (AudioManager) NullSafeOps.safeGetSystemService(AVCommonShell.getInstance().getContext(), "audio");
            }
        } finally {
            lock.unlock();
        }
    }

}
