/*
 * Keeps two newest-first histories of integer state codes and answers playback questions from the
 * head of the target list plus membership in either list. Writers use pushTargetState and
 * pushPlayerState, and every list access goes through methods synchronized on this instance.
 * mState mirrors the last accepted push for lock-free reads.
 */
package com.valdanor.pdd_av_fundation.pddplayer.mediaplayer;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.LinkedList;

/**
 * Keeps the requested (target) and reported (player) states, newest first.
 */
public class VideoStateManager {
    private static final String TAG = "VideoStateManager";
    /**
     * Last code accepted by either push method, and clearStates does not reset it; volatile
     * because getState reads it without the lock.
     */
    private volatile int mState;
    private String LOG_PREFIX = String.valueOf(NullSafeOps.safeObjectHashCode(this));
    /**
     * addFirst puts each pushed code at index 0, so getFirst is always the latest entry.
     */
    private LinkedList<Integer> mTargetStates;
    private LinkedList<Integer> mPlayerStates;

    public VideoStateManager() {
        mTargetStates = new LinkedList<>();
        mPlayerStates = new LinkedList<>();
    }

    public synchronized void clearStates() {
        PlayerLogger.i(TAG, LOG_PREFIX, "clearStates");
        mTargetStates.clear();
        mPlayerStates.clear();
    }

    public int getState() {
        return mState;
    }

    public synchronized boolean hasPlayerState(int state) {
        return mPlayerStates.contains(state);
    }

    public synchronized boolean hasTargetState(int state) {
        return mTargetStates.contains(state);
    }

    /**
     * Like isPlaying, but it also needs no -20007 target, and on the player side it rejects only
     * 20003, not -20003.
     */
    public synchronized boolean isExternalStarted() {
        return NullSafeOps.safeLinkedListSize(mTargetStates) > 0
                && UnboxGuard.unboxInteger(mTargetStates.getFirst()) == 20001
                && mTargetStates.contains(-20002)
                && !mTargetStates.contains(-20004)
                && !mTargetStates.contains(-20007)
                && !mPlayerStates.contains(20003);
    }

    public synchronized boolean isPaused() {
        return !mTargetStates.isEmpty()
                && UnboxGuard.unboxInteger(mTargetStates.getFirst()) == 20002;
    }

    public synchronized boolean isPlayerState(int state) {
        return !mPlayerStates.isEmpty()
                && UnboxGuard.unboxInteger(mPlayerStates.getFirst()) == state;
    }

    /**
     * Example: targets [20001, -20002] with no player states give true; a later
     * pushPlayerState(-20003) makes it false even though the newest target is unchanged.
     */
    public synchronized boolean isPlaying() {
        boolean ok = NullSafeOps.safeLinkedListSize(mTargetStates) > 0
                && UnboxGuard.unboxInteger(mTargetStates.getFirst()) == 20001
                && mTargetStates.contains(-20002)
                && !mTargetStates.contains(-20004);
        boolean externalPause = mPlayerStates.contains(-20003)
                || mPlayerStates.contains(20003);
        return ok && !externalPause;
    }

    /**
     * Pushing -20002 onto a non-empty target list clears both lists first, so this is true right
     * after such a push.
     */
    public synchronized boolean isPrepare() {
        boolean ok = !mTargetStates.isEmpty()
                && UnboxGuard.unboxInteger(mTargetStates.getFirst()) == -20002;
        boolean externalOk = !mPlayerStates.contains(-20003)
                && !mPlayerStates.contains(-20008);
        return ok && externalOk;
    }

    public synchronized boolean isStarted() {
        return !mTargetStates.isEmpty()
                && UnboxGuard.unboxInteger(mTargetStates.getFirst()) == 20001;
    }

    public synchronized boolean isStop() {
        return !mTargetStates.isEmpty()
                && UnboxGuard.unboxInteger(mTargetStates.getFirst()) == -20004;
    }

    public synchronized boolean isTargetState(int state) {
        return !mTargetStates.isEmpty()
                && UnboxGuard.unboxInteger(mTargetStates.getFirst()) == state;
    }

    public synchronized void pushPlayerState(int state) {
        mPlayerStates.addFirst(state);
        mState = state;
        PlayerLogger.i(TAG, LOG_PREFIX, "pushPlayerState: " + state);
    }

    public synchronized void pushTargetState(int state) {
        if (!mTargetStates.isEmpty()) {
            // once -20005 is the newest target state, no further target state is taken
            if (UnboxGuard.unboxInteger(mTargetStates.getFirst()) != -20005) {
                // Drops every 20003 from the player history, since removeAll removes all
                // occurrences, which lets isExternalStarted turn true again.
                if (state == 20001) {
                    LinkedList<Integer> list = new LinkedList<>();
                    list.addFirst(20003);
                    mPlayerStates.removeAll(list);
                }
                // clearStates re-enters this monitor, which Java allows, and wipes both histories
                // so -20002 becomes the only target state.
                if (state == -20002) {
                    clearStates();
                }
                mTargetStates.addFirst(state);
                mState = state;
            }
        } else {
            // An empty list takes the code as is, without the 20003 removal or the clear above.
            mTargetStates.addFirst(state);
            mState = state;
        }
        // Logged even when the push was dropped.
        PlayerLogger.i(TAG, LOG_PREFIX, "pushTargetState: " + state);
    }
}
