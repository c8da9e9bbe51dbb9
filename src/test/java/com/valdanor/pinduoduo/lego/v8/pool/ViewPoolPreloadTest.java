package com.valdanor.pinduoduo.lego.v8.pool;

import android.content.MutableContextWrapper;

import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * Views made ahead of time by the pool's preload are handed out to a page.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewPoolPreloadTest {

    @Test
    public void preloadedTextViewIsHandedOut() {
        LegoContextHelper.ensureLoaded();
        ViewPool.getInstance().textPreloader().run();

        LegoContext legoContext = new LegoContext(RuntimeEnvironment.getApplication());
        assertTrue(ViewPool.getInstance().obtainTextWrapperView(legoContext).getContext() instanceof MutableContextWrapper);
    }
}
