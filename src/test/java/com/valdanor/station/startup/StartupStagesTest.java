package com.valdanor.station.startup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import com.valdanor.pinduoduo.startup.StartupStageComponentConfig;
import com.valdanor.pinduoduo.startup.StartupStageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupStagesTest {

    private static StartupStageListener recorder(List<String> events) {
        return new StartupStageListener() {
            @Override
            public void onComplete(boolean first) {
                events.add("complete:" + first);
            }

            @Override
            public void onIdle(boolean first) {
                events.add("idle:" + first);
            }

            @Override
            public void onUserIdle(boolean first) {
                events.add("userIdle:" + first);
            }
        };
    }

    @Test
    public void homeRenderCompletesStartupThenIdleFollowsAndLateListenersHearAtOnce() {
        List<String> early = new ArrayList<>();
        StartupIdleHelper.runOnIdle(recorder(early));
        StartupIdleHelper.start(StartupStageComponentConfig.Builder.newBuilder()
                .application((Application) RuntimeEnvironment.getApplication())
                .mainProcess(true)
                .completeTimeoutMillis(60_000).idleTimeoutMillis(60_000).userIdleTimeoutMillis(60_000)
                .observeHomeRender(true).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nothing before the home screen draws", 0, early.size());

        HomeRenderMonitor.onRenderEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[complete:true, idle:true]", early.toString());

        List<String> late = new ArrayList<>();
        StartupIdleHelper.register(recorder(late));
        assertEquals("[complete:false, idle:false]", late.toString());
    }
}
