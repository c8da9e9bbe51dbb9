/*
 * Process-wide singleton that caps how many CompatController sessions from
 * PnnCompatShell.createPnnCompat are out at once, and keeps one separate preload session for
 * support checks. Callers check canEnableSR or isSupportSR, take a session from createPnnSession
 * and hand it back through releasePnnSession, so mSRSessionCnt tracks sessions created minus
 * sessions released. The preload session comes from preloadPnn, is guarded by preloadLock and is
 * not counted, and canEnableSR returns true only once preloadPnn has created it.
 */
package com.valdanor.pdd_av_fundation.pddplayer.extension;

import android.content.Context;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CompatController;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.PnnCompatShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class SRSessionManager {

    private volatile String LOG_PREFIX = String.valueOf(NullSafeOps.safeObjectHashCode(this));
    private static final String TAG = "SRSessionManager";

    /**
     * Read once in the constructor from the max_sr_session_num_0662 config, whose default is "10",
     * so later config changes are not seen by this instance.
     */
    private final int mMaxSRSessionCnt;
    /**
     * Atomic because canEnableSR and getSRSessionCnt read it without the monitor that
     * createPnnSession holds.
     */
    private final AtomicInteger mSRSessionCnt = new AtomicInteger(0);
    private static volatile SRSessionManager sInstance;

    private CompatController preloadSession;
    private final ReentrantLock preloadLock = new ReentrantLock(true);

    private SRSessionManager() {
        mMaxSRSessionCnt = NumberUtilsShell.getInstance().getInt(
                ExpConfigShell.getInstance().getConfig("max_sr_session_num_0662", "10"), 10);
    }

    private void decreaseSRSessionCount() {
        mSRSessionCnt.decrementAndGet();
    }

    /**
     * Double-checked locking: the volatile field lets the common path skip the lock, and the
     * second check stops two threads that both saw null from each building a manager.
     */
    public static SRSessionManager getInstance() {
        if (sInstance == null) {
            synchronized (SRSessionManager.class) {
                if (sInstance == null) {
                    sInstance = new SRSessionManager();
                }
            }
        }
        return sInstance;
    }

    private void increaseSRSessionCount() {
        mSRSessionCnt.incrementAndGet();
    }

    public boolean canEnableSR(Context context) {
        // This check is not atomic with the later increment in createPnnSession, so its answer
        // can be stale by the time a session is created.
        if (mSRSessionCnt.get() >= mMaxSRSessionCnt) {
            PlayerLogger.i(TAG, LOG_PREFIX,
                    "canEnableSR false! mSRSessionCnt: " + mSRSessionCnt);
            return false;
        }
        // Below the cap the preload session decides, and without one (preloadPnn not run, or its
        // creation failed) the answer is false.
        try {
            preloadLock.lock();
            if (preloadSession != null) {
                return preloadSession.isAllowed(context, 1);
            }
            return false;
        } finally {
            preloadLock.unlock();
        }
    }

    /**
     * Synchronized so the cap check and the increment act as one step against other callers;
     * returns null when the cap is reached or creation fails. With a cap of 10 and 10 sessions
     * out, it returns null until a release brings the count to 9.
     */
    public synchronized CompatController createPnnSession() {
        if (mSRSessionCnt.get() >= mMaxSRSessionCnt) {
            PlayerLogger.i(TAG, LOG_PREFIX,
                    "createPnnSession failed! mSRSessionCnt: " + mSRSessionCnt);
            return null;
        }
        CompatController session = PnnCompatShell.createPnnCompat();
        if (session != null) {
            increaseSRSessionCount();
        }
        return session;
    }

    public int getSRSessionCnt() {
        return mSRSessionCnt.get();
    }

    public boolean isSupportSR() {
        try {
            preloadLock.lock();
            if (preloadSession != null) {
                // A YES or NO from the preload session decides; any other result, or no preload
                // session at all, falls back to whether the feature switch is active.
                CompatController.CompatResult result = preloadSession.getResult(1);
                if (result == CompatController.CompatResult.YES) {
                    return true;
                } else if (result == CompatController.CompatResult.NO) {
                    return false;
                }
            }
            return FeatureSwitchShell.getInstance().isActive();
        } finally {
            preloadLock.unlock();
        }
    }

    public void preloadPnn(Context context) {
        //检查下是否开启过预加载，未开启的情况下，不做了。
        if (!InnerPlayerGreyUtil.isABWithMemCache("ab_device_support_by_gpu_672", false) &&
                !FeatureSwitchShell.getInstance().isActive()) {
            return;
        }

        try {
            preloadLock.lock();
            // Created once and then reused; a failed creation leaves the field null so a later
            // call tries again, and prepare runs on every call that gets this far.
            if (preloadSession == null) {
                preloadSession = PnnCompatShell.createPnnCompat();
            }
            if (preloadSession == null) {
                PlayerLogger.i(TAG, LOG_PREFIX, "create preloadSession failed!");
                return;
            }
            preloadSession.prepare(context, 1);
        } finally {
            preloadLock.unlock();
        }
    }

    /**
     * A null session changes nothing, and every non-null call lowers the count by one, so each
     * session from createPnnSession should come here exactly once.
     */
    public void releasePnnSession(CompatController session, Context context) {
        if (session != null) {
            session.revokeCompat(context, (isLib, isAllow) -> {}, 1);
            decreaseSRSessionCount();
        }
    }
}
