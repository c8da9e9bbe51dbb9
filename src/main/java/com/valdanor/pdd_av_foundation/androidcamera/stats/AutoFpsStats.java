/*
 * Decides, frame by frame, whether to drop each frame so that the frames seen in the last 1000
 * timestamp units come close to targetFps. recordFrame trims old timestamps, adds the new one and
 * then runs shouldDropFrame, all under the lock. frameDebt, pendingDrops and dropStreak carry
 * state from one decision to the next, and setTargetFps and reset take the same lock.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AutoFpsStats {

	private int targetFps;
	/**
	 * The newest timestamp comes first, because each one is inserted at index 0.
	 */
	private List<Long> frameTimestamps = new ArrayList<>();
	private int frameCount = 0;
	private int frameDebt = 0;
	private int pendingDrops = 0;
	private int dropStreak = 0;
	private ReentrantLock lock = new ReentrantLock(false);

	// Decides whether the current frame should be dropped to bring the rate of the last second down to targetFps.
	private boolean shouldDropFrame() {
		if (targetFps == 0 || frameCount == 0) return false;
		// Nothing is dropped until the window holds at least 5 frames more than the target.
		if (frameCount < targetFps + 5) return false;
		// The excess over the target plus the carried debt; for example, target 30 with 40 frames
		// and no debt gives 10.
		int maxAllowed = frameDebt + (frameCount - targetFps);
		if (maxAllowed < 0) {
			frameDebt = 0;
			maxAllowed = 0;
		}

		// When the excess is under half the count, drops are spread out, one in every
		// frameCount/maxAllowed frames (every 4th frame for 40 and 10).
		if (maxAllowed > 0 && frameCount > maxAllowed * 2) {
			if (pendingDrops > 0) {
				pendingDrops = 0;
				Logger.d("AutoFpsStats", "need dropframe 1");
				return true;
			}

			int dynamicStep = frameCount / maxAllowed;
			if (dropStreak >= dynamicStep) {
				frameDebt = -(frameCount % maxAllowed) / 3;
				dropStreak = 1;
				Logger.d("AutoFpsStats", "need dropframe 2");
				return true;
			} else {
				dropStreak++;
				Logger.d("AutoFpsStats", "no need dropframe 1");
				return false;
			}
		}

		dropStreak = 0;
		// When the excess is heavy, frames are dropped in a row; for example, 90 frames at target
		// 30 give 60/30 = 2 drops, and then one kept frame stores the remainder as debt.
		int expectedDrops = maxAllowed / targetFps;
		if (pendingDrops < expectedDrops) {
			pendingDrops++;
			Logger.d("AutoFpsStats", "need dropframe 3");
			return true;
		}

		frameDebt = maxAllowed % targetFps;
		pendingDrops = 0;
		Logger.d("AutoFpsStats", "no need dropframe 2");
		return false;
	}

	public void setTargetFps(int fps) {
		lock.lock();
		Logger.i("AutoFpsStats", "setTargetFps:" + fps);
		targetFps = fps;
		lock.unlock();
	}

	public boolean recordFrame(long ts) {
		try {
			lock.lock();
			// keep only the timestamps of the last second
			for (int j = NullSafeOps.safeListSize(frameTimestamps) - 1; j >= 0; j--) {
				boolean b1 = ts - UnboxGuard.unboxLong(NullSafeOps.safeListGet(frameTimestamps, j)) >= 1000;
				if (b1) {
					frameTimestamps.remove(j);
				}
			}
			NullSafeOps.safeListAdd(frameTimestamps, 0, ts);
			frameCount = NullSafeOps.safeListSize(frameTimestamps);
			return shouldDropFrame();
		} finally {
			lock.unlock();
		}
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getTargetFps() {
		return targetFps;
	}

	public void reset() {
		lock.lock();
		Logger.i("AutoFpsStats", "reset");
		targetFps = 0;
		frameCount = 0;
		frameDebt = 0;
		pendingDrops = 0;
		dropStreak = 0;
		frameTimestamps.clear();
		lock.unlock();
	}
}
