/*
 * Answers static queries about codec support by asking TronMediaPlayer for numbered capabilities,
 * and for the HEVC paths it also requires the PlayerDegradeManager singleton to allow them. Each
 * query logs the call and computes its answer again; the methods here cache nothing. A separate
 * atomic value can be read and reset through takePendingValue.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.degrade.PlayerDegradeManager;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class PlayerCapability {
    private static final String TAG = "PlayerSessionCapabilityUtil";
    private static final AtomicBoolean hevcChecked = new AtomicBoolean(false);
    private static final AtomicLong pendingValue = new AtomicLong(0);

    public static boolean isSupportHevc() {
        PlayerLogger.i(TAG, "", "isSupportHEVC called");
        
        boolean supportHevc;
        // When this AB flag is on, the native capability query is skipped and hardware HEVC counts
        // as supported, but the degrade check below still applies, so a flag that is on and a
        // degrade manager that disallows HEVC still give false.
        if (InnerPlayerGreyUtil.isABWithMemCache("ab_hevc_detect_opt_0657", false)) {
            supportHevc = true;
        } else {
            supportHevc = TronMediaPlayer.isSupportAVCapability(3001);
        }
        boolean noHevcException = PlayerDegradeManager.getInstance().isHevcAllowed();
        PlayerLogger.i(TAG, "", "supportHevc = " + supportHevc + ";noHevcException = " + noHevcException);
        return supportHevc && noHevcException;  
    }

    public static boolean isSupportPcm() {
        PlayerLogger.i(TAG, "", "isSupportPCM called");
        return TronMediaPlayer.isSupportAVCapability(3006);
    }

    public static boolean isSupportSoftHevc() {
        PlayerLogger.i(TAG, "", "isSupportSWHEVC called");
        // The software path needs both the native capability and the degrade manager's permission.
        boolean supSoftHevc = TronMediaPlayer.isSupportAVCapability(3004);
        boolean noSwHevcExcept = PlayerDegradeManager.getInstance().isSwHevcAllowed();
        PlayerLogger.i(TAG, "", "supSoftHevc = " + supSoftHevc);
        return supSoftHevc && noSwHevcExcept;
    }

    /**
     * 取出挂起值并将其清零
     */
    public static long takePendingValue() {
        // getAndSet reads and resets in one atomic step, so of two callers racing here at most one
        // receives the stored non-zero value.
        return pendingValue.getAndSet(0);
    }
}
