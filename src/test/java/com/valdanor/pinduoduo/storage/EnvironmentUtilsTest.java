package com.valdanor.pinduoduo.storage;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import xmg.mobilebase.sensitiveapi.ApiPolicy;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentUtilsTest {

    private static ApiPolicy policy(final boolean allowed) {
        return new ApiPolicy() {
            @Override
            public boolean isAllowed() {
                return allowed;
            }

            @Override
            public void report(String scene, String log) {
            }
        };
    }

    @Before
    public void forgetThePathOfEarlierTests() throws Exception {
        // The path and the activity counts are kept for the process; tests share them, so this one
        // starts as a fresh process does: nothing cached, no activity started (in the background).
        java.lang.reflect.Field cached = EnvironmentUtils.class.getDeclaredField("cachedExternalPath");
        cached.setAccessible(true);
        cached.set(null, null);
        java.lang.reflect.Field lifecycle = ActivityLifecycleManager.class.getDeclaredField("instance");
        lifecycle.setAccessible(true);
        lifecycle.set(null, null);
    }

    @After
    public void allowAgain() {
        SensitiveApiGuard.setPolicy(policy(true));
    }

    @Test
    public void inTheBackgroundTheCachedPathStandsInForTheGuardedCall() {
        // With nothing cached the call still goes ahead, and its answer is cached.
        SensitiveApiGuard.setPolicy(policy(true));
        File real = Environment.getExternalStorageDirectory();
        assertEquals(real, EnvironmentUtils.getExternalStorageDirectory());

        // Now the guard would deny (and answer an empty path); the cached path is returned instead.
        SensitiveApiGuard.setPolicy(policy(false));
        assertEquals(real.getAbsolutePath(), EnvironmentUtils.getExternalStorageDirectory().getAbsolutePath());
        assertEquals(real.getAbsolutePath(), EnvironmentUtils.getExternalStoragePath());
    }
}
