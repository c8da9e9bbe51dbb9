package xmg.mobilebase.sensitiveapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.util.StartupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensitiveApiGuardTest {

    /** The start's policy (SensitiveApiInitTask): no sensitive call before the first start's agreement. */
    @Test
    public void callsBeforeTheAgreementAreNotMadeAndAreReportedWithTheCaller() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "label.txt");
        assertTrue(file.createNewFile());

        assertFalse(SensitiveApiGuard.deleteFile(file));
        assertEquals("", SensitiveApiGuard.getExternalStorageDirectory().getPath());

        assertTrue(file.exists());
        // the started app's own threads may be refused meanwhile too: count this test's calls
        List<String> mine = new ArrayList<>();
        for (ShadowLog.LogItem report : ShadowLog.getLogsForTag("SENSITIVE_API")) {
            if (report.msg.contains("callsBeforeTheAgreementAreNotMadeAndAreReportedWithTheCaller")) {
                mine.add(report.msg);
            }
        }
        assertEquals(2, mine.size());
    }

    @Test
    public void callsAfterTheAgreementRunTheRealApi() throws Exception {
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.log");
        assertTrue(file.createNewFile());

        assertTrue(SensitiveApiGuard.deleteFile(file));
        assertFalse(file.exists());
        assertEquals(Environment.getExternalStorageDirectory(), SensitiveApiGuard.getExternalStorageDirectory());
    }

    /** A device whose Android ID setting is unset: after the agreement its device id is "", not a crash. */
    @Test
    public void anUnsetAndroidIdGivesAnEmptyDeviceId() {
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());

        assertEquals("", DeviceUtil2.getDeviceId(RuntimeEnvironment.getApplication()));
    }

    @Test(expected = NullPointerException.class)
    public void aNullPolicyIsRefused() {
        SensitiveApiGuard.setPolicy(null);
    }
}
