package com.valdanor.pinduoduo.process_stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Debug;

import com.valdanor.pinduoduo.process_stats.counter.ProcCounter;
import com.valdanor.pinduoduo.process_stats.utils.PowerProcessUtils;
import com.valdanor.pinduoduo.process_stats.utils.ProcInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProcessStatsSamplingTest {

    /** The service side of another process, answering the power actions as PowerIpcAction does. */
    private static class FakeProcess extends ConMainInterface.Stub {
        private final Map<Integer, String> answers;

        FakeProcess(Map<Integer, String> answers) {
            this.answers = answers;
        }

        @Override
        public String runAction(int actionId) {
            return answers.get(actionId);
        }

        @Override
        public Debug.MemoryInfo getMemoryInfo() {
            return null;
        }
    }

    /** The app's running processes are listed, and a process's CPU time and page times are read over the binder. */
    @Test
    public void samplesProcessesAndTheirCpuTimes() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.valdanor.station", 4100, null),
                new ActivityManager.RunningAppProcessInfo("com.valdanor.station:titan", 4200, null)));

        List<ProcInfo> processes = PowerProcessUtils.getRunningAppProcesses(app);

        assertEquals(2, processes.size());
        assertEquals("com.valdanor.station:titan", processes.get(1).name);
        assertEquals(4200, processes.get(1).pid);

        java.util.HashMap<Integer, String> answers = new java.util.HashMap<>();
        answers.put(1, "98765");
        // Page CPU times as PowerIpcAction sends them: the list of ProcCounter texts.
        answers.put(6, Arrays.asList(new ProcCounter("web/home", 30), new ProcCounter("web/list", 5),
                new ProcCounter("web/home", 12)).toString());
        // The titan process's binder, as its registration broadcast hands it to the working process.
        PowerIpcManager manager = PowerIpcManager.getInstance();
        manager.register("com.valdanor.station:titan", 4200, new FakeProcess(answers).asBinder());

        long[] cpuTimes = manager.getProcessCpuTime(new String[]{"com.valdanor.station:titan", "com.valdanor.station:push"});
        assertEquals(98765L, cpuTimes[0]);
        assertEquals(0L, cpuTimes[1]);
        Map<String, Long> pages = manager.getMecoPageCpuTime();
        assertEquals(Long.valueOf(42L), pages.get("web/home"));
        assertEquals(Long.valueOf(5L), pages.get("web/list"));
    }

    /** A process that is not connected, or answers nothing or garbage, gives the neutral values. */
    @Test
    public void missingOrBrokenAnswersGiveNeutralValues() {
        PowerIpcProxy unconnected = new PowerIpcProxy("com.valdanor.station:push");
        assertEquals(0L, unconnected.getProcCpuTime());
        assertNull(unconnected.getPageCpuTimes());

        java.util.HashMap<Integer, String> answers = new java.util.HashMap<>();
        answers.put(1, "not a number");
        PowerIpcProxy proxy = new PowerIpcProxy("com.valdanor.station:push");
        assertTrue(proxy.connect(new FakeProcess(answers).asBinder()));
        assertEquals(0L, proxy.getProcCpuTime());
        assertNull(proxy.getPageCpuTimes());
        assertNull(proxy.getTaskStats());
    }
}
