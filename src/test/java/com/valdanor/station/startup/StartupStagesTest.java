package com.valdanor.station.startup;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.valdanor.pinduoduo.startup.StartupComponent;
import com.valdanor.pinduoduo.startup.StartupStage;
import com.valdanor.pinduoduo.startup.StartupStageListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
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

    /**
     * Tests share one process: the stage an earlier test's start reached (e.g. IDLE) stays in
     * StartupComponent. This test's own start (StationApplicationLike.initStartupComponent) has
     * begun the stages anew, as in a fresh process, where the stage starts at DEFAULT.
     */
    @Before
    public void freshStage() throws Exception {
        Field stage = StartupComponent.class.getDeclaredField("currentStage");
        stage.setAccessible(true);
        stage.set(null, StartupStage.DEFAULT);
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
