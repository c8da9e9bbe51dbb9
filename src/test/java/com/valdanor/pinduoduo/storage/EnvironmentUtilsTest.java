package com.valdanor.pinduoduo.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.valdanor.station.util.StartupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentUtilsTest {

    @Test
    public void inTheBackgroundTheCachedPathStandsInForTheGuardedCall() {
        // In the background (no screen opened) with nothing cached, the call still goes ahead (the
        // start's policy allows it once the agreement is accepted), and its answer is cached.
        Context app = RuntimeEnvironment.getApplication();
        StartupUtils.markNotFirstLaunch(app);
        File real = Environment.getExternalStorageDirectory();
        assertEquals(real, EnvironmentUtils.getExternalStorageDirectory());

        // Now the guard would deny (and answer an empty path); the cached path is returned instead.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("is_first", true).commit();
        assertEquals(real.getAbsolutePath(), EnvironmentUtils.getExternalStorageDirectory().getAbsolutePath());
        assertEquals(real.getAbsolutePath(), EnvironmentUtils.getExternalStoragePath());
    }
}
