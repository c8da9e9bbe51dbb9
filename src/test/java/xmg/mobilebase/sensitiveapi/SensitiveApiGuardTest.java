package xmg.mobilebase.sensitiveapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SensitiveApiGuardTest {

    private static class RecordingPolicy implements ApiPolicy {
        final boolean allowed;
        final List<String> reports = new CopyOnWriteArrayList<>();

        RecordingPolicy(boolean allowed) {
            this.allowed = allowed;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        @Override
        public void report(String scene, String log) {
            reports.add(scene + "|" + log);
        }
    }

    @After
    public void allowAgain() {
        SensitiveApiGuard.setPolicy(new RecordingPolicy(true));
    }

    @Test
    public void deniedCallsAreNotMadeAndAreReportedWithTheCaller() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "label.txt");
        assertTrue(file.createNewFile());
        RecordingPolicy deny = new RecordingPolicy(false);
        SensitiveApiGuard.setPolicy(deny);

        assertFalse(SensitiveApiGuard.deleteFile(file));
        assertEquals("", SensitiveApiGuard.getExternalStorageDirectory().getPath());

        assertTrue(file.exists());
        // the started app's own threads may be refused meanwhile too: count this test's calls
        List<String> mine = new ArrayList<>();
        for (String report : deny.reports) {
            if (report.contains("deniedCallsAreNotMadeAndAreReportedWithTheCaller")) {
                mine.add(report);
            }
        }
        assertEquals(2, mine.size());
        assertTrue(mine.get(0).startsWith("SENSITIVE_API|"));
    }

    @Test
    public void allowedCallsRunTheRealApi() throws Exception {
        RecordingPolicy allow = new RecordingPolicy(true);
        SensitiveApiGuard.setPolicy(allow);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.log");
        assertTrue(file.createNewFile());

        assertTrue(SensitiveApiGuard.deleteFile(file));
        assertFalse(file.exists());
        assertEquals(Environment.getExternalStorageDirectory(), SensitiveApiGuard.getExternalStorageDirectory());
        assertTrue(allow.reports.isEmpty());
    }

    @Test(expected = NullPointerException.class)
    public void aNullPolicyIsRefused() {
        SensitiveApiGuard.setPolicy(null);
    }
}
