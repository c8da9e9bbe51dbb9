/*
 * Edit text that watches its host's lifecycle when its context is a FragmentActivity and the leak
 * fix is enabled. On destroy, it uses reflection to clear the text view reference stored in
 * TextView's private clipboard dialog listener. The reflected fields are cached in static fields
 * shared by all instances, and isInitState records whether the lookup worked.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

import java.lang.reflect.Field;

public class PddAppCompatEditText extends AppCompatEditText implements LifecycleObserver {
    private static final String TAG = "PddAppCompatEditText";

    /**
     * Reflective handles, looked up at most once and shared by all instances.
     */
    private static Field sFieldClipboardDialogListener;

    private static Field sFieldClipboardDialogListenerTextView;
    /**
     * null means the lookup has not been tried, true that it worked, and false that it failed, in
     * which case the fix is skipped from then on.
     */
    private static Boolean isInitState = null;

    public PddAppCompatEditText(Context context) {
        super(context);
        init(context);
    }

    public PddAppCompatEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public PddAppCompatEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    // Clears the text view reference held by the clipboard dialog listener
    private void fixLeak() {
        Object listener;
        try {
            // Lookup is attempted only once; after a failure later calls do
            // nothing.
            if (Boolean.FALSE.equals(isInitState)) {
                return;
            }
            if (isInitState == null && sFieldClipboardDialogListener == null) {
                Field declaredField = TextView.class.getDeclaredField("mClipboardDialogListener");
                sFieldClipboardDialogListener = declaredField;
                declaredField.setAccessible(true);
                Field declaredField2 = Class.forName("android.widget.TextView$ClipboardDialogListener").getDeclaredField("mTextView");
                sFieldClipboardDialogListenerTextView = declaredField2;
                declaredField2.setAccessible(true);
            }
            isInitState = true;
            Field field = sFieldClipboardDialogListener;
            // When this view holds no listener, there is nothing to clear and the call ends
            // quietly.
            if (!(field == null || (listener = field.get(this)) == null)) {
                sFieldClipboardDialogListenerTextView.set(listener, null);
            }
        } catch (Throwable throwable) {
            // Any failure, such as the field or nested class not existing on the running platform,
            // disables the fix for every later call.
            isInitState = false;
            Logger.e(TAG, throwable);
        }
    }

    private void init(Context context) {
        // Only a FragmentActivity host supplies a Lifecycle here. With any other context, no
        // observer is added and the fix never runs.
        if ((context instanceof FragmentActivity) && isEnableLeakFix()) {
            Logger.i(TAG, "enable fix");
            ((FragmentActivity) context).getLifecycle().addObserver(this);
        }
    }

    private boolean isEnableLeakFix() {
        // Enabled in debuggable builds, or on devices that RomOsUtil.isSamsung detects when the
        // named flow-control flag is on; the flag defaults to false.
        return NewAppConfig.debuggable() || (AbTest.instance().isFlowControl("base_ui_etext_fix_leak_6010", false) && RomOsUtil.isSamsung());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onHostPageDestroy() {
        // The condition is checked again at destroy time, so the fix runs only if it is still
        // enabled then.
        if (isEnableLeakFix()) {
            Logger.i(TAG, "destroy");
            fixLeak();
        }
    }
}
