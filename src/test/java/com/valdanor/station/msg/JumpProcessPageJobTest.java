package com.valdanor.station.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.valdanor.station.R;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.personal.SettingActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The jump process page: a netbar:// link from outside the app (type=jump) opens the page that
 * its url names once a station is signed in, and the jump page itself closes.
 */
@RunWith(RobolectricTestRunner.class)
public class JumpProcessPageJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7301", "13800000301", "s3cret", "Jump Station", "ST301");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void netbarLinkOpensItsPage() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000301");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("netbar://station?type=jump&url=setting"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(JumpProcessPageActivity.class.getName(), target.activityInfo.name);
        link.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
        ShadowApplication instrumentation = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        instrumentation.clearNextStartedActivities();
        JumpProcessPageActivity jump = Robolectric.buildActivity(JumpProcessPageActivity.class, link).setup().get();

        List<String> started = new ArrayList<>();
        for (Intent next = instrumentation.getNextStartedActivity(); next != null; next = instrumentation.getNextStartedActivity()) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(SettingActivity.class.getName()));
        assertTrue(jump.isFinishing());
    }

    @Test
    public void notificationLinkWithoutTrackInfoOpensItsPage() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000301");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 60000);

        Intent tap = new Intent(RuntimeEnvironment.getApplication(), JumpProcessPageActivity.class);
        tap.putExtra("notification_jump_url", "setting");
        ShadowApplication instrumentation = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        instrumentation.clearNextStartedActivities();
        JumpProcessPageActivity jump = Robolectric.buildActivity(JumpProcessPageActivity.class, tap).setup().get();

        List<String> started = new ArrayList<>();
        for (Intent next = instrumentation.getNextStartedActivity(); next != null; next = instrumentation.getNextStartedActivity()) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(SettingActivity.class.getName()));
        assertTrue(jump.isFinishing());
    }
}
