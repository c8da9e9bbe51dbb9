/*
 * Listens for system broadcasts about wired headset plugging and Bluetooth adapter, adapter
 * connection and headset profile changes, and reports them to a DeviceEventListener. init
 * registers the receiver and seeds the headset flag from the current profile state. onReceive
 * defers each recognised broadcast by EVENT_DELAY_PROCESS_MS on the handler given to init, and the
 * matching process method runs then. The three Bluetooth handlers share
 * blueToothHeadsetConnected_, so the listener hears only changes of that flag, while wired headset
 * events are forwarded every time.
 */
package com.dratalix.audio.audioenginesdk.devicemgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class AudioDeviceEventReceiver extends BroadcastReceiver {
    private static final String TAG = "audio_engine_DeviceMgr";
    /**
     * Delay before a broadcast is handled; the Bluetooth handlers re-read the headset profile
     * state at that later moment, not the state when the broadcast arrived.
     */
    private static final int EVENT_DELAY_PROCESS_MS = 1200;

    public interface DeviceEventListener {
        void onWiredHeadsetEvent(boolean isInserted);
        void onBluetoothEvent(boolean isEnable);
    }

    private DeviceEventListener listener_;
    /**
     * Last Bluetooth headset state reported to the listener; each new event is compared with it,
     * so a repeat of the same state sends no callback.
     */
    private boolean blueToothHeadsetConnected_;
    /**
     * Set in init before the receiver is registered, so it is in place when onReceive first runs.
     */
    private PddHandler pddHandler_;

    public AudioDeviceEventReceiver(DeviceEventListener listener) {
        this.listener_ = listener;
        blueToothHeadsetConnected_ = false;
    }

    /**
     * True only when an adapter exists, Bluetooth is on and the HEADSET profile reports
     * STATE_CONNECTED; any other profile state, such as connecting, counts as false.
     */
    private boolean isBluetoothHeadsetAvailable()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "device do not support bluetooth");
            return false;
        }

        if (!SensitiveApiGuard.isBluetoothEnabled(bluetoothAdapter)) {
            return false;
        }

        int connState = SensitiveApiGuard.getProfileConnectionState(bluetoothAdapter, BluetoothProfile.HEADSET);
        return connState == BluetoothProfile.STATE_CONNECTED;
    }

    private boolean isSupportBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "device do not support bluetooth");
            return false;
        }

        return true;
    }


    /**
     * An adapter-level connection can come from any profile, so CONNECTED is accepted only after
     * isBluetoothHeadsetAvailable confirms a headset. Example: flag false, state CONNECTED,
     * headset connected gives flag true and onBluetoothEvent(true); a second such event finds the
     * flag already true and sends nothing. A missing extra reads as -1 and matches neither branch.
     */
    private void processBlueToothAdapterConnectionStateEvent(Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "system error");
            return;
        }
        boolean isNeedNotify = false;
        if (state == BluetoothAdapter.STATE_CONNECTED) {
            if (!isBluetoothHeadsetAvailable()) {
                 Logger.w(TAG, "bluetooth connected notify,but not headset or device has disconnected");
            } else {
                Logger.w(TAG, "processBlueToothAdapterConnectionStateEvent buletooth device is STATE_CONNECTED blueToothHeadsetConnected_ = " + blueToothHeadsetConnected_);
                if (!blueToothHeadsetConnected_) {
                    blueToothHeadsetConnected_ = true;
                    isNeedNotify = true;
                }
            }
        } else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
            Logger.w(TAG, "buletooth is STATE_DISCONNECTED");
            if (blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_= false;
                isNeedNotify = true;
            }
        }

        if (isNeedNotify && listener_ != null) {
            listener_.onBluetoothEvent(blueToothHeadsetConnected_);
        }
    }

    /**
     * Same transition rules as the adapter handler, keyed on the profile state extra; the headset
     * is re-checked because the event runs after the delay and the device may have gone by then.
     */
    private void processBlueToothHeadsetConnectionStateEvent(Intent intent) {
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        Logger.w(TAG, "processBlueToothHeadsetConnectionStateEvent ! state = " + state );
        boolean isNeedNotify = false;
        if (state == BluetoothProfile.STATE_CONNECTED) {
            if (!isBluetoothHeadsetAvailable()) {
                 Logger.w(TAG, "bluetooth connected notify,but not headset or device has disconnected");
            } else {
                Logger.w(TAG, "processBlueToothHeadsetConnectionStateEvent buletooth device is STATE_CONNECTED blueToothHeadsetConnected_ = " + blueToothHeadsetConnected_);
                if (!blueToothHeadsetConnected_) {
                    blueToothHeadsetConnected_ = true;
                    isNeedNotify = true;
                }
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            Logger.w(TAG, "buletooth is STATE_DISCONNECTED");
            if (blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_= false;
                isNeedNotify = true;
            }
        }

        if (isNeedNotify && listener_ != null) {
            listener_.onBluetoothEvent(blueToothHeadsetConnected_);
        }
    }

    /**
     * Bluetooth off or turning off ends any headset connection; other adapter states are ignored
     * here, and a later connection event raises the flag again.
     */
    private void processBlueToothStateEvent(Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        Logger.w(TAG, "processBlueToothStateEvent ! state = " + state );

        boolean isNeedNotify = false;
        if (state == BluetoothAdapter.STATE_OFF) {  
            Logger.w(TAG, "buletooth is STATE_OFF");
            if (blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_= false;
                isNeedNotify = true;
            }
        }
        else if (state == BluetoothAdapter.STATE_TURNING_OFF) { 
            Logger.w(TAG, "buletooth is STATE_TURNING_OFF");
            if (blueToothHeadsetConnected_) {
                blueToothHeadsetConnected_= false;
                isNeedNotify = true;
            }
        }

        if (isNeedNotify && listener_ != null) {
            // Always false here, since both handled states clear the flag before notifying.
            listener_.onBluetoothEvent(false);
        }
    }

    /**
     * Forwarded on every broadcast without deduplication; a state extra of 1 means inserted, and a
     * missing extra defaults to 0 and is reported as removed.
     */
    private void processWiredHeadsetPlug(final Intent intent) {
        int state = intent.getIntExtra("state", 0);

        if (listener_ != null) {
            listener_.onWiredHeadsetEvent(state == 1);
        }
    }

    /**
     * Must run before any broadcast can be handled. Bluetooth actions are added only when a
     * default adapter exists, and the flag is read now so the first event is compared against the
     * real state. Always returns 0.
     */
    public int init(Context context, PddHandler handler) {
        pddHandler_ = handler;
        IntentFilter filter = new IntentFilter();
        if (isSupportBluetooth()) {
            Logger.w(TAG, "init isSupportBluetooth ! ");
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            blueToothHeadsetConnected_ = isBluetoothHeadsetAvailable();
        }
        filter.addAction(Intent.ACTION_HEADSET_PLUG);                                         // 监听有线耳机插拔事件
        context.registerReceiver(this, filter);     
        return 0;                         
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each recognised action is posted to the handler with the action string as first argument
        // and processed after the delay; other actions are dropped.
        final String action = intent.getAction();
        Logger.w(TAG, "onReceive intent action = " + action);
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            pddHandler_.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    processWiredHeadsetPlug(intent);
                }
            }, EVENT_DELAY_PROCESS_MS);
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            pddHandler_.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    processBlueToothStateEvent(intent);
                }
            }, EVENT_DELAY_PROCESS_MS);
        } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            pddHandler_.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    processBlueToothHeadsetConnectionStateEvent(intent);
                }
            }, EVENT_DELAY_PROCESS_MS);
        } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            pddHandler_.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    processBlueToothAdapterConnectionStateEvent(intent);
                }
            }, EVENT_DELAY_PROCESS_MS);
        }
    }

    /**
     * Clears the flag without notifying the listener, so a later init starts from a freshly read
     * state.
     */
    public void release(Context context) {
        context.unregisterReceiver(this);
        blueToothHeadsetConnected_ = false;
    }
}
