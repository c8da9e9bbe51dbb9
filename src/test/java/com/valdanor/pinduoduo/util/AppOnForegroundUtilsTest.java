package com.valdanor.pinduoduo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppOnForegroundUtilsTest {

    /**
     * The foreground state is asked of the main process through the IPC invoker (here the main
     * process is this one) and answered on the main thread: background until an activity starts.
     */
    @Test
    public void foregroundStateAnsweredThroughIpc() throws Exception {
        // As StationApplicationLike does at start.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());

        assertEquals(Boolean.FALSE, query());
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Boolean.TRUE, query());
    }

    private static Boolean query() throws InterruptedException {
        final AtomicReference<Boolean> answer = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();
        AppOnForegroundUtils.queryForegroundStateAsync(foreground -> {
            thread.set(Thread.currentThread());
            answer.set(foreground);
        });
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        return answer.get();
    }
}
