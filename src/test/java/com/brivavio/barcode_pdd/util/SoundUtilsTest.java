package com.brivavio.barcode_pdd.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import com.brivavio.barcode_pdd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

/** The scan beep: the raw sound is loaded once and played for a scan only after it has loaded. */
@RunWith(RobolectricTestRunner.class)
public class SoundUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void release() {
        SoundUtils.getInstance(context).release();
    }

    private static ShadowSoundPool poolOf(SoundUtils sounds) throws Exception {
        Field f = SoundUtils.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(sounds));
    }

    @Test
    public void scanSoundPlaysOnceLoaded() throws Exception {
        SoundUtils sounds = SoundUtils.getInstance(context);
        ShadowSoundPool pool = poolOf(sounds);

        // A scan before the sample has loaded is dropped.
        sounds.playInt(SoundUtils.SCAN);
        assertFalse(pool.wasResourcePlayed(R.raw.scan));

        pool.notifyResourceLoaded(R.raw.scan, true);
        sounds.playInt(SoundUtils.SCAN);
        assertTrue(pool.wasResourcePlayed(R.raw.scan));
    }
}
