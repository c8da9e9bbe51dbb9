package com.valdanor.station.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogoutHelperTest {

    /**
     * The test methods of a class share one process, and Robolectric drops the main looper's queue
     * after each: what a test leaves queued for the center's receivers runs before it ends.
     */
    @After
    public void runWhatIsQueued() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signing out clears the stored account and tells the running screens. */
    @Test
    public void logoutClearsSessionAndBroadcasts() {
        AppSession.getInstance().getUserInfo().updateAccount("token-1", "42");
        assertTrue(LogoutHelper.isLoggedIn());

        final List<JsonMessage> got = new ArrayList<>();
        MessageReceiver receiver = got::add;
        MessageCenter2.getInstance().registerReceiver(receiver, "message_login_status_changed");

        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), false, false, "test", "expired");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LogoutHelper.isLoggedIn());
        assertEquals("", AppSession.getInstance().getUserInfo().getAccessToken());
        assertEquals(1, got.size());
        assertFalse(got.get(0).data.optBoolean("login", true));
        MessageCenter2.getInstance().unregisterAll(receiver);
    }

    /** A silent sign-out tells no one; the main screen follows the business line. */
    @Test
    public void silentLogoutAndMainRoute() {
        AppSession.getInstance().getUserInfo().updateAccount("token-2", "43");
        final List<JsonMessage> got = new ArrayList<>();
        MessageReceiver receiver = got::add;
        MessageCenter2.getInstance().registerReceiver(receiver, "message_login_status_changed");

        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "test", "switch");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LogoutHelper.isLoggedIn());
        assertTrue(got.isEmpty());
        MessageCenter2.getInstance().unregisterAll(receiver);

        AppSession.getInstance().getUserInfo().updateBizType(2);
        assertEquals("rural_main_activity", LogoutHelper.getMainActivityRoute());
        AppSession.getInstance().getUserInfo().updateBizType(1);
        assertEquals("station_main_activity", LogoutHelper.getDefaultPage());
    }
}
