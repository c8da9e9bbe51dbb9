package com.valdanor.pinduoduo.dynamic_so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.dynamicso.DySoLoadUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The so-loading job as the start (SecureInitTask) calls it: DySoLoadUtil.checkAndFetchSo through
 * DynamicSOTask and, for a library not on the device, vita's component fetch. The caller hears
 * every outcome through its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicSoFetchJobTest {

    private static List<String> fetch(String soName) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        DySoLoadUtil.checkAndFetchSo(Collections.singletonList(soName), new DynamicSOTask.SoReadyListener() {
            @Override
            public void onReady(String name) {
                answers.add("ready " + name);
                answered.countDown();
            }

            @Override
            public void onFail(String name, String msg) {
                answers.add("fail " + name + " " + msg);
                answered.countDown();
            }
        });
        assertTrue("no answer for " + soName, answered.await(30, TimeUnit.SECONDS));
        return answers;
    }

    /** No activity is open, so the app is in the background and vita refuses to fetch the component. */
    @Test
    public void dynamicLibraryIsNotFetchedWhileTheAppIsInTheBackground() throws Exception {
        assertEquals(Collections.singletonList("fail tronnap AppBackground"), fetch("tronnap"));
    }

    @Test
    public void dynamicLibraryTheBuildDoesNotKnowIsRefused() throws Exception {
        PddSoLoader.addDynamicSoName("station_dynamic_unknown");
        assertEquals(Collections.singletonList("fail station_dynamic_unknown invalid so name:station_dynamic_unknown"),
                fetch("station_dynamic_unknown"));
    }
}
