package com.valdanor.pinduoduo.support;

import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.util.Arrays;

/**
 * A long-lived service of the app, made once by {@link ServiceCenter}. Subclasses override the
 * hooks they need: when it is made ({@link #onCreate()}, {@link #initSensors()},
 * {@link #onServiceInit()}, in that order), when the app comes to the front
 * ({@link #onEnterForeground()}, then {@link #onResume()}) or goes to the back ({@link #onPause()}),
 * and when a user signs in ({@link #onUserLogin()}). It hears of these on the event bus.
 */
public abstract class LifecycleComponent {

    private final MessageReceiver lifecycleReceiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage message) {
            dispatch(message);
        }
    };

    /** Called once by ServiceCenter right after the component is made. */
    final void attach() {
        onCreate();
        initSensors();
        onServiceInit();
        MessageCenter2.getInstance().registerReceivers(lifecycleReceiver, Arrays.asList(
                "app_go_to_front_4750",
                "app_go_to_back_4750",
                "message_login_status_changed"));
    }

    private void dispatch(JsonMessage message) {
        if (message == null || message.name == null) {
            return;
        }
        switch (message.name) {
            case "app_go_to_front_4750":
                onEnterForeground();
                onResume();
                break;
            case "app_go_to_back_4750":
                onPause();
                break;
            case "message_login_status_changed":
                if (message.data != null && message.data.optBoolean("login", false)) {
                    onUserLogin();
                }
                break;
            default:
                break;
        }
    }

    protected void onCreate() {
    }

    /** Sets up the device sensors the component reads, if any. */
    protected void initSensors() {
    }

    /** The component is ready. */
    protected void onServiceInit() {
    }

    protected void onEnterForeground() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onUserLogin() {
    }

    /** Releases what the component holds. */
    protected void onDestroy() {
    }
}
