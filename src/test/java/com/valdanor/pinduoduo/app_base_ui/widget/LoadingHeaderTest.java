package com.valdanor.pinduoduo.app_base_ui.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.animation.RotateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingHeaderTest {

    @Test
    public void inflatesItsLayoutAndSpinsWhileLoading() {
        LoadingHeader header = new LoadingHeader(RuntimeEnvironment.getApplication(), null);
        assertNotNull("the image found by its fixed id", header.getLoadingImage());

        header.startLoading();
        assertTrue(header.isLoading());
        assertTrue(header.getLoadingImage().getAnimation() instanceof RotateAnimation);

        header.stopLoading();
        assertFalse(header.isLoading());
    }
}
