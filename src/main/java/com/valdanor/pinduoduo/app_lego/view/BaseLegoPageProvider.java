/*
 * Abstract LegoDataSource base that requires a Context at construction and treats dispatched
 * events as no-ops unless a subclass overrides dispatchEvent.
 */
package com.valdanor.pinduoduo.app_lego.view;

import android.content.Context;

import com.valdanor.pinduoduo.lego.view.LegoDataSource;

import java.util.Objects;

/**
 * 保存 Context 与空实现的 dispatchEvent 的 LegoDataSource
 */
public abstract class BaseLegoPageProvider implements LegoDataSource {
    private Context context;

    public BaseLegoPageProvider(Context context) {
        this.context = context;
        // A null context makes construction throw NullPointerException carrying this message.
        Objects.requireNonNull(context, "Context must not be null in BaseLegoPageProvider");
    }

    @Override
    public void dispatchEvent(String eventName) {

    }
}
