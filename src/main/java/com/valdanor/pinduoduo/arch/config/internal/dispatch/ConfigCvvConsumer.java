/*
 * Carries one config key and value and hands both to every CVV listener in the ListenerManager.
 * Unlike the consumers built on BaseConsumer, it calls each listener directly on the thread that
 * invokes accept and posts no task. The key is written before the value, and the parcel
 * constructor reads them back in that order.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.CvvChangeListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class ConfigCvvConsumer implements EventDispatcher.EventConsumer {
    public static final Creator<ConfigCvvConsumer> CREATOR = new Creator<ConfigCvvConsumer>() {
        @Override
        public ConfigCvvConsumer createFromParcel(Parcel in) {
            return new ConfigCvvConsumer(in);
        }

        @Override
        public ConfigCvvConsumer[] newArray(int size) {
            return new ConfigCvvConsumer[size];
        }
    };
    private String configKey;
    private String configValue;

    protected ConfigCvvConsumer(Parcel in) {
        this.configKey = in.readString();
        this.configValue = in.readString();
    }

    public ConfigCvvConsumer(String configKey, String configValue) {
        this.configKey = configKey;
        this.configValue = configValue;
    }

    public void dispatchChange(ListenerManager config) {
        if (config == null) return;
        // Listeners are notified one after another in list order, so a slow listener delays every
        // listener after it.
        for (Iterator iterator = NullSafeOps.safeListIterator(config.getCvvListeners()); iterator.hasNext(); ) {
            CvvChangeListener listener = (CvvChangeListener) iterator.next();
            listener.onConfigCvvChange(configKey, configValue);
        }
    }

    @Override
    public void accept(ListenerManager o) {
        dispatchChange(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(configKey);
        dest.writeString(configValue);
    }

}
