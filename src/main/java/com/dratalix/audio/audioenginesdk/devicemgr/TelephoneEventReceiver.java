/*
 * Watches the phone call state through the TelephonyManager and tells a TelephoneCallListener when
 * a call goes off-hook. init wraps the constructor's listener in a UserPhoneStateListener and
 * starts listening for call-state changes; release stops listening with LISTEN_NONE and drops
 * those references.
 */
package com.dratalix.audio.audioenginesdk.devicemgr;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valdanor.core.log.Logger;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class TelephoneEventReceiver {
    private static final String TAG = "audio_engine_telephone";

    public interface TelephoneCallListener {
        void onTelephoneCallStarted();
    }

    /**
     * Holds its own reference to the callback. Only CALL_STATE_OFFHOOK reaches it; idle and
     * ringing are just logged, so a call that rings but is never answered fires nothing.
     */
    class UserPhoneStateListener extends  PhoneStateListener {
        private TelephoneCallListener listener_ = null;

        public UserPhoneStateListener(TelephoneCallListener listener) {
            super();
            listener_ = listener;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.i(TAG, "CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.i(TAG, "CALL_STATE_OFFHOOK");
                    if(listener_ != null) {
                        listener_.onTelephoneCallStarted();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.i(TAG, "CALL_STATE_RINGING");
                    break;
                default:
                    break;
            }
        }
    }

    private UserPhoneStateListener phoneStateListener_ = null;
    private Context context_ = null;
    private TelephoneCallListener callListener_ = null;
    private TelephonyManager telephonyManager_ = null;

    public TelephoneEventReceiver(TelephoneCallListener listener) {
        callListener_ = listener;
    }

    public int init(Context context) {
        // Stored so release can tell whether init has run.
        context_ = context;
        // REGISTER PhoneStateListener
        telephonyManager_ = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        phoneStateListener_ = new UserPhoneStateListener(callListener_);
        SensitiveApiGuard.listenPhoneState(telephonyManager_,phoneStateListener_,PhoneStateListener.LISTEN_CALL_STATE);
        Logger.i(TAG, "init");
        return 0;
    }

    public void release() {
        // Without a prior init there is no listener to stop.
        if (context_ == null) {
            return;
        }

        if (telephonyManager_ != null && phoneStateListener_  != null) {
            // LISTEN_NONE must be passed with the same listener instance registered in init for
            // its updates to stop.
            SensitiveApiGuard.listenPhoneState(telephonyManager_, phoneStateListener_,PhoneStateListener.LISTEN_NONE); 
        }
        telephonyManager_ = null;
        phoneStateListener_ = null;
     }
}
