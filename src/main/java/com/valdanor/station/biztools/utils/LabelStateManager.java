/*
 * Runs a countdown on TextView labels keyed by a string. bindTextView attaches a view to a key.
 * showFlash may show a LightFlashDialog, then starts a per-key timer that rewrites the label each
 * second. stopCountDown, or the timer reaching its end, puts back the label's earlier text. All
 * per-key state lives in the states map, and a key only gets an entry through bindTextView while
 * the feature is enabled, so showFlash and stopCountDown leave unbound keys alone.
 */
package com.valdanor.station.biztools.utils;

import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.dialog.LightFlashDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelStateManager {

    /**
     * Holds one key's state: the bound label, its running timer (null when none) and the text to
     * restore when the countdown ends.
     */
    public static class FlashState {
        public TextView textView;
        public TickCountDown timer;
        public String originalText;
    }

    /**
     * Adds tickText so the latest countdown text can be shown again when a label is rebound
     * mid-countdown.
     */
    abstract class TickCountDown extends CountDownTimer {
        public String tickText;

        public TickCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
    }

    private boolean enabled;
    private Map<String, FlashState> states = new HashMap<>();

    public LabelStateManager() {
        // The switch depends on business type: type 1 reads the basic setting gray flag and every
        // other type reads the rural one. In both cases the AB flag, which defaults to true, must
        // also be on.
        boolean abEnabled = AbTest.isTrue("ab_light_flash_5070", true);
        if (AppSession.getInstance().getAuthProvider().getBizType() == 1) {
            enabled = BasicSettingManager.getGrayConfig().appLightFlashSupportTurnOffGray && abEnabled;
        } else {
            enabled = RuralBaseSettingManager.getInstance().isBatchFlashTurnOffGray() && abEnabled;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasCountDown(String key) {
        return null != NullSafeOps.safeMapGet(this.states, key) && null != ((FlashState) NullSafeOps.safeMapGet(this.states, key)).timer;
    }

    public void showFlash(String key, int timeout, List<String> goodsTypeList, FragmentManager supportFragmentManager) {
        if (goodsTypeList != null && NullSafeOps.safeListSize(goodsTypeList) > 0) {
            LightFlashDialog dialog = new LightFlashDialog();
            dialog.setItems(goodsTypeList);
            dialog.show(supportFragmentManager, "LightFlashDialog");
        }

        FlashState state = (FlashState) NullSafeOps.safeMapGet(this.states, key);
        if (state == null) {
            return;
        }
        if (timeout > 0) {
            // The original text is captured only while no timer exists, so a repeated showFlash
            // does not store the countdown text as the text to restore.
            if (state.timer == null && state.textView != null && state.textView.getText() != null) {
                state.originalText = state.textView.getText().toString();
            }
            if (state.timer == null) {
                // timeout is in seconds; for example, timeout 5 gives a 5000 ms timer that ticks
                // every 1000 ms.
                state.timer = new TickCountDown((long) (timeout * 1000), (long) 1000) {
                    @Override
                    public void onFinish() {
                        if (state.textView != null) {
                            NullSafeOps.safeSetText(state.textView, state.originalText);
                        }
                        // Clearing the timer here makes hasCountDown report false and lets the
                        // next showFlash create a fresh timer.
                        state.timer = null;
                        this.tickText = null;
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Seconds are truncated, so 4999 ms left shows 关灯(4s).
                        this.tickText = SafeCalls.formatSafely("关灯(%ds)", Long.valueOf(millisUntilFinished / 1000));
                        if (state.textView != null) {
                            NullSafeOps.safeSetText(state.textView, this.tickText);
                        }
                    }
                };
            }
            // An existing timer is reused and started again rather than replaced.
            state.timer.start();
        }
    }

    public void stopCountDown(String key) {
        FlashState state = (FlashState) NullSafeOps.safeMapGet(this.states, key);
        if (state != null) {
            if (state.timer != null) {
                state.timer.cancel();
                state.timer = null;
            }
            if (state.textView != null) {
                // The label is set back to originalText even when no timer was running.
                NullSafeOps.safeSetText(state.textView, state.originalText);
            }
        }
    }

    public void bindTextView(String key, TextView tv) {
        if (enabled) {
            FlashState state = (FlashState) NullSafeOps.safeMapGet(states, key);
            if (state == null) {
                state = new FlashState();
                NullSafeOps.safeMapPut(states, key, state);
            }
            // A view is bound to at most one key: any other entry holding the same view drops it,
            // so that entry's timer stops writing into a view that now belongs to this key.
            for (FlashState other : states.values()) {
                if (other != state && other.textView == tv) {
                    other.textView = null;
                }
            }
            state.textView = tv;
            // Rebinding during a countdown shows the last tick text at once instead of waiting for
            // the next tick.
            if (state.timer != null && state.textView != null) {
                String tickText = state.timer.tickText;
                NullSafeOps.safeSetText(state.textView, tickText);
            }
        }
    }

}
