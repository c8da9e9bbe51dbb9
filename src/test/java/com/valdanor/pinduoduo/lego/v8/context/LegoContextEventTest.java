package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Events a page's context receives before its first render are held and then delivered once each.
 */
@RunWith(RobolectricTestRunner.class)
public class LegoContextEventTest {

    @Test
    public void resetBeforeFirstRenderIsDeliveredOnce() {
        LegoContextHelper.ensureLoaded();
        final List<Integer> delivered = new ArrayList<>();
        LegoContext legoContext = new LegoContext(RuntimeEnvironment.getApplication()) {
            @Override
            public Object callEvent(int eventId, JSONObject obj) {
                delivered.add(eventId);
                return null;
            }
        };

        legoContext.dispatchEvent(16);
        legoContext.dispatchEvent(1);

        assertEquals(Arrays.asList(16, 1), delivered);
    }
}
