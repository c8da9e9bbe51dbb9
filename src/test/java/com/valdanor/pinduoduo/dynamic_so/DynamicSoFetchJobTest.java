package com.valdanor.pinduoduo.dynamic_so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * DynamicSOTask. A name the build knows nothing of is refused through the caller's onFail.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicSoFetchJobTest {

    @Test
    public void unknownLibraryIsRefusedThroughTheListener() throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        DySoLoadUtil.checkAndFetchSo(Collections.singletonList("station_no_such_lib"), new DynamicSOTask.SoReadyListener() {
            @Override
            public void onReady(String soName) {
                failures.add("ready:" + soName);
                answered.countDown();
            }

            @Override
            public void onFail(String soName, String msg) {
                failures.add(soName + " " + msg);
                answered.countDown();
            }
        });
        assertTrue("no answer for the unknown library", answered.await(10, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("station_no_such_lib invalid so name:station_no_such_lib"), failures);
    }
}
