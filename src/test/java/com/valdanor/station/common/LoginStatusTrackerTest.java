package com.valdanor.station.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginStatusTrackerTest {

    /** The long-link limit window opens on coming to the front and closes after the delay or in the background. */
    @Test
    public void windowOpensOnForegroundAndClosesAfterDelay() {
        LoginStatusTracker.setMinDelayMillis(2500);
        LoginStatusTracker.setLoggedIn(true);
        assertFalse(LoginStatusTracker.isLoginDelayPassed());

        ShadowSystemClock.advanceBy(Duration.ofMillis(2499));
        assertFalse(LoginStatusTracker.isLoginDelayPassed());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(LoginStatusTracker.isLoginDelayPassed());

        LoginStatusTracker.setLoggedIn(true);
        assertFalse(LoginStatusTracker.isLoginDelayPassed());
        LoginStatusTracker.setLoggedIn(false);
        assertTrue(LoginStatusTracker.isLoginDelayPassed());
    }
}
