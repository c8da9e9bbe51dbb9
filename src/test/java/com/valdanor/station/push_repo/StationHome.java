package com.valdanor.station.push_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.StartActivity;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * For the inbound jobs' tests: the app opened from its launcher by a town station that signs in
 * and lands on the home screen, against a fresh backend stand-in. The home screen's animations
 * never end, so the main looper's clock is moved on step by step, never idled to the end.
 */
public final class StationHome {

    public static final String MOBILE = "13800000201";

    public final StationServer server;

    private StationHome(StationServer server) {
        this.server = server;
    }

    /** The stand-in with the station's account; the device has the ANDROID_ID that scan-in sends. */
    public static StationHome start() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        StationServer server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7201", MOBILE, "s3cret", "Town Station", "ST201");
        return new StationHome(server);
    }

    public void stop() {
        ApiBackend.stop(server);
    }

    /**
     * Opens the app (its launcher) and signs in; sign-in goes on to the home screen, which loads the
     * station's settings.
     */
    public MainActivity home() throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent toLogin = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 10000);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        advanceUntil(() -> BasicSettingManager.getPreCheckResult() != null);
        // a tap comes more than the app's double-tap guard (500 ms, on the wall clock) after the sign-in's
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(600);
        return main;
    }

    /** The screen that a tap on the view of the activity opens, built and set up. */
    public static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(type.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(type, open).setup().get();
    }

    /** Runs the main looper with its clock moved on 100 ms a step until done holds or 60 s have passed. */
    public static void advanceUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** How many requests for the path the stand-in has served. */
    public long calls(String path) {
        return server.requests().stream().filter(r -> r.endsWith(path)).count();
    }
}
