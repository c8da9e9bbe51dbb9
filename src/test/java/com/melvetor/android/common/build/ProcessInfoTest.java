package com.melvetor.android.common.build;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessInfoTest {

    /** In the started app's main process, the name the so-load reports send is the process's own. */
    @Test
    public void processNameIsTheRunningProcess() {
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), ProcessInfo.getProcessName());
    }
}
