package com.valdanor.station.stub;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Robolectric hook (META-INF/services) that runs before each test's application is created: the
 * start builds the app's HTTP clients, which keep the trust they were built with, so the backend
 * stand-in's certificate has to be trusted before then, not first in a test's setUp.
 */
public final class StationTlsTrust implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            StationServer.trustProcessKeyStore();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
