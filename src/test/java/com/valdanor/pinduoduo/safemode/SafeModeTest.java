package com.valdanor.pinduoduo.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valdanor.station.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The safe mode job: starts that die before they get through count up, and after three in a row
 * the next start opens SafeModeActivity instead of the app; the fix there clears the caches
 * through SafeModeProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeModeTest {
    private Application app;
    private final SafeModeManager manager = SafeModeManager.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(SafeModeManager.PREFS_NAME, 0).edit().clear().commit();
    }

    /** A start that crashes: counted, and the process dies before the good-start timer fires. */
    private boolean crashedStart() {
        return manager.onAppStart(app);
    }

    @Test
    public void threeCrashedStartsInARowOpenSafeMode() {
        assertFalse(crashedStart());
        assertFalse(crashedStart());
        assertFalse(crashedStart());
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(manager.onAppStart(app));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals("com.valdanor.pinduoduo.safemode.SafeModeActivity", intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("pdd_safe_mode_", 0));

        // the user taps fix twice: the second tap is not taken, the fix runs once, then finish
        SafeModeActivity screen = Robolectric.buildActivity(SafeModeActivity.class, intent).setup().get();
        TextView button = screen.findViewById(R.id.btn_fix);
        FixImageView ring = screen.findViewById(R.id.iv_fix);
        tap(button);
        tap(button);
        assertFalse("a second tap on fix is still taken", button.isEnabled());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // the fix starts on a thread of the app's io pool
        for (long end = System.currentTimeMillis() + 20_000; ring.getFixMode() == 0 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignore) {
            }
        }
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(2, ring.getFixMode());
        assertTrue("the finish button does not take taps", button.isEnabled());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(screen.getString(R.string.lib_safe_mode_btn_finish), button.getText().toString());
    }

    private static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startThatLivesOnResetsTheCount() {
        crashedStart();
        crashedStart();
        assertFalse(manager.onAppStart(app));
        ShadowLooper.idleMainLooper(SafeModeManager.START_OK_MS + 1, TimeUnit.MILLISECONDS);

        assertFalse(crashedStart());
        assertFalse(crashedStart());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void leavingSafeModeStartsOverAndOpensTheApp() {
        for (int i = 0; i < 4; i++) {
            crashedStart();
        }
        shadowOf(app).getNextStartedActivity();

        NetworkUtils.exitSafeMode(app);

        assertFalse(manager.onAppStart(app));
    }

    @Test
    public void fixClearsTheCacheThroughTheProvider() throws IOException {
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".SafeModeProvider";
        Robolectric.buildContentProvider(SafeModeProvider.class).create(info);
        File cached = new File(app.getCacheDir(), "img/a.bin");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        FixManager fixManager = FixManager.getInstance();
        fixManager.prepareFix();

        fixManager.startFix(app, 1, new FixOptions() {
        });

        // the provider cleans on a thread of the app's io pool, in no fixed time
        for (long end = System.currentTimeMillis() + 20_000; !manager.isCleaned(1) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignore) {
            }
        }
        assertTrue(manager.isCleaned(1));
        assertFalse(cached.exists());
        assertTrue(new File(app.getCacheDir(), "").exists());
    }
}
