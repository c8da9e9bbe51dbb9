package xmg.mobilebase.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.StartupUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import xmg.mobilebase.util.file.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class FileAccessGuardTest {

    @Before
    public void setUp() {
        // as after the accepted agreement: before it, the app's sensitive-API guard refuses deletes
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
    }

    private static File newFile(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        new FileOutputStream(f).close();
        return f;
    }

    @Test
    public void privateFilesAreDeletedSharedStorageIsKept() throws Exception {
        File own = newFile(RuntimeEnvironment.getApplication().getFilesDir(), "cache.bin");
        File shared = newFile(new File(Environment.getExternalStorageDirectory(), "DCIM"), "photo.jpg");

        assertTrue(FileDeleter.deleteUnlessBlocked(own));
        assertFalse(own.exists());
        assertFalse(FileDeleter.deleteUnlessBlocked(shared));
        assertTrue(shared.exists());
    }

    /** The start's policy: on a PDA build (the station's own device) shared storage may go too. */
    @Test
    public void onAPdaSharedStorageIsDeleted() throws Exception {
        File shared = newFile(new File(Environment.getExternalStorageDirectory(), "Station"), "export.csv");
        AppInfo.isPda = true;
        try {
            assertTrue(FileDeleter.deleteUnlessBlocked(shared));
            assertFalse(shared.exists());
        } finally {
            AppInfo.isPda = false;
        }
    }

    @Test
    public void writeAtomicallyReplacesTheTargetAndLeavesNoTempFile() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "patch");
        File target = new File(dir, "conf.json");
        assertTrue(FileUtils.writeAtomically("{\"v\":1}".getBytes("UTF-8"), target));
        new FileOutputStream(new File(dir, "conf.json.temp")).close();

        assertTrue(FileUtils.writeAtomically("{\"v\":2}".getBytes("UTF-8"), target));

        assertArrayEquals("{\"v\":2}".getBytes("UTF-8"), Files.readAllBytes(target.toPath()));
        assertFalse(new File(dir, "conf.json.temp").exists());
    }
}
