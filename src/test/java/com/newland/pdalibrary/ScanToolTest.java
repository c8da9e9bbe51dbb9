package com.newland.pdalibrary;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Connecting to a scan module that isn't there: the native init fails and the tool is not connected. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.newland.pdalibrary")
public class ScanToolTest {

    @Test
    public void aFailedInitIsNotReportedAsConnected() {
        ScanTool tool = new ScanTool(null);

        tool.Connect(1280, 720, IntentDef.SCAN_TYPE.SCAN_TYPE_2D);

        assertFalse(tool.IsConnect());
    }
}
