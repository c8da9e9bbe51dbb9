package com.valdanor.station.startup;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.valdanor.pinduoduo.startup.StartupStageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** The application's start has started the stages, waiting for the home screen to draw. */
    @Test
    public void homeRenderCompletesStartupThenIdleFollowsAndLateListenersHearAtOnce() {
        List<String> early = new ArrayList<>();
        StartupIdleHelper.runOnIdle(recorder(early));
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
