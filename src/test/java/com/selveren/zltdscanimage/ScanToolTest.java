package com.selveren.zltdscanimage;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Connecting to a scan module that isn't there: the native init fails and the tool is not connected. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selveren.zltdscanimage")
public class ScanToolTest {

    @Test
    public void aFailedInitIsNotReportedAsConnected() {
        ScanTool tool = ScanTool.getInstance();

        tool.Connect(1280, 800);

        assertFalse(tool.IsConnect());
    }
}
