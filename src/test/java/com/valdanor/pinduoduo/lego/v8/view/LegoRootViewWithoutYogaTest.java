package com.valdanor.pinduoduo.lego.v8.view;

import android.view.View;

import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;
import com.valdanor.pinduoduo.lego.v8.yoga.EmptyYogaNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * A lego page's root view on a host without the native yoga library (as on this JVM): it is built
 * and laid out with nodes that do no layout instead of failing in yoga's JNI class.
 */
@RunWith(RobolectricTestRunner.class)
public class LegoRootViewWithoutYogaTest {

    @Test
    public void rootViewIsBuiltAndLaidOutWithoutTheYogaLibrary() {
        LegoContextHelper.ensureLoaded();
        InternalLegoView root = new InternalLegoView(RuntimeEnvironment.getApplication());
        root.addView(new View(RuntimeEnvironment.getApplication()));
        int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        root.measure(exactly, exactly);
        root.layout(0, 0, 300, 300);

        assertTrue(root.getYogaNode() instanceof EmptyYogaNode);
    }
}
