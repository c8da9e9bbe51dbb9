package xmg.mobilebase.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valdanor.station.util.StartupUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import xmg.mobilebase.util.file.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class FileAccessGuardTest {

    private final FileAccessGuard guard = FileAccessGuard.getInstance();

    @Before
    public void setUp() {
        // as after the accepted agreement: before it, the app's sensitive-API guard refuses deletes
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        guard.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        guard.setPathChecker(null);
        guard.setPolicy(null);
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

    @Test
    public void sharedStorageIsDeletedWhenTheCheckerOrPolicyLetsIt() throws Exception {
        File shared = newFile(new File(Environment.getExternalStorageDirectory(), "Station"), "export.csv");
        final String allowedPath = shared.getAbsolutePath();
        guard.setPathChecker(new PathChecker() {
            @Override
            public boolean checkMedia(String path) {
                return false;
            }

            @Override
            public boolean checkPath(String path) {
                return allowedPath.equals(path);
            }
        });
        File other = newFile(shared.getParentFile(), "other.csv");

        assertTrue(FileDeleter.deleteUnlessBlocked(shared));
        assertFalse(FileDeleter.deleteUnlessBlocked(other));

        guard.setPolicy(new FileAccessGuard.Policy() {
            @Override
            public boolean isEnabled() {
                return false;
            }
        });
        assertTrue(FileDeleter.deleteUnlessBlocked(other));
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
