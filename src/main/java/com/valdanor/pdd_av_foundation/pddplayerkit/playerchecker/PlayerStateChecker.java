/*
 * Watches a session's player events and latches a flag when one of three event codes arrives while
 * the session reports that it is releasing. isUseAfterRelease exposes the flag, which is never
 * cleared. The session is held weakly, so events that arrive after it has been collected change
 * nothing.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;

public class PlayerStateChecker {
    private WeakReference<PlayerSession> sessionRef;

    private String tag = "" + NullSafeOps.hashCodeOf(this);
    private boolean useAfterRelease = false;

    private boolean fixVideoStateAnr = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_video_state_anr_0699", false);



    public PlayerStateChecker(PlayerSession session) {
        sessionRef = new WeakReference<>(session);
    }

    public void onPlayerEvent(int what, Bundle bundle) {
        PlayerSession kitPlayer = sessionRef.get();

        // Both branches give the same result for the same inputs. The experiment flag only changes
        // the order of the checks.
        if (fixVideoStateAnr) {
            // 先比较事件，只有命中的事件才查询释放状态
            if ((what == -99118 || what == -99004 || what == -99007)&& kitPlayer != null &&
                    kitPlayer.getParameters(103).getBoolean("bool_has_releasing")){
                PlayerLogger.i("PlayerStateChecker", tag, "useAfterRelease: true");
                useAfterRelease = true;
            }
        }else {
            if (kitPlayer != null &&
                    kitPlayer.getParameters(103).getBoolean("bool_has_releasing")) {
                if (what == -99118 ||
                        what == -99004 ||
                        what == -99007) {
                    PlayerLogger.i("PlayerStateChecker", tag, "useAfterRelease: true");
                    useAfterRelease = true;
                }
            }
        }
    }

    public boolean isUseAfterRelease() {
        return useAfterRelease;
    }
}
