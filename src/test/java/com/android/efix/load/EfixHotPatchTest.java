package com.android.efix.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.android.efix.EfixPatchProxy;
import com.android.efix.IEfixInfo;
import com.android.efix.PatchClassInfo;
import com.android.efix.PatchMethodInvoker;
import com.android.efix.storage.StorageHelper;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.util.storage.ExternalStorage;
import com.valdanor.station.util.storage.PathType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.BitSet;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A hot patch as the app meets it: the downloaded zip is installed by EfixHandler (unzipped, each
 * file checked against md5_config.txt), then the loaded patch info is applied and an instrumented
 * method of the app returns the patch's result.
 */
@RunWith(RobolectricTestRunner.class)
public class EfixHotPatchTest {

    /** ExternalStorage.getStorageFile's method id. */
    private static final int METHOD_ID = 3005;

    static final File PATCHED_DIR = new File("/patched/ocr_save");

    /** The class a patch names for the method; the patch dex would hold it. */
    public static class StorageFilePatch implements PatchMethodInvoker {
        @Override
        public Object invoke(int method, Object[] args) {
            // the instrumented method hands over its own arguments
            return args[0] == PathType.OCR_SAVE ? PATCHED_DIR : null;
        }
    }

    private static final class TestEfixInfo implements IEfixInfo {
        private final BitSet ids = new BitSet();

        @Override
        public int getPatchClassCount() {
            return 1;
        }

        @Override
        public BitSet getMethodIdBitSet() {
            return ids;
        }

        @Override
        public Map<Integer, PatchClassInfo> getClassInfoMap() {
            return Collections.singletonMap(METHOD_ID,
                    new PatchClassInfo("com.valdanor.station.util.storage.ExternalStorage", StorageFilePatch.class.getName()));
        }

        @Override
        public void init() {
            ids.set(METHOD_ID);
        }
    }

    /**
     * The start's UpgradeInitTask registers EfixHandler and initialises it on a pool thread; on a
     * first run after an upgrade that clears efix's download folder. Its patch check begins only
     * once the handlers are initialised, so an install made after that check began is not cleared.
     */
    @Before
    public void waitForTheStartsPatchSetup() throws InterruptedException {
        assertTrue("the start never began its patch check", ApiBackend.awaitLog("[startCheckPatch]", 60_000));
    }

    @After
    public void tearDown() {
        EfixPatchProxy.setMode(0);
        ApplyHelper.setCurrent(null);
    }

    /** As the patch's md5_config.txt carries it: upper-case hex, the app's own digest form. */
    private static String md5(byte[] data) throws Exception {
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static File patchZip(Context context, String name, byte[] jar, String md5Line) throws IOException {
        File zip = new File(context.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("efix.jar"));
            out.write(jar);
            out.closeEntry();
            out.putNextEntry(new ZipEntry("md5_config.txt"));
            out.write(md5Line.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    private static PatchUpgradeInfo info(long version, String md5) {
        PatchUpgradeInfo info = new PatchUpgradeInfo();
        info.patchVersion = version;
        info.md5 = md5;
        info.type = 3;
        return info;
    }

    @Test
    public void patchIsInstalledCheckedAndApplied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] jar = "efix patch classes".getBytes(StandardCharsets.UTF_8);
        File zip = patchZip(context, "efix_101.zip", jar, "efix.jar##" + md5(jar));

        EfixHandler handler = EfixHandler.getInstance(context);
        assertTrue(handler.installPatch(info(101L, md5(jar)), zip.getAbsolutePath(), false));
        StorageHelper files = new StorageHelper(context);
        assertTrue(files.getJarFile(101L).exists());

        File unpatched = ExternalStorage.getStorageFile(PathType.OCR_SAVE, false);
        ApplyHelper helper = ApplyHelper.create(new TestEfixInfo(), getClass().getClassLoader());
        ApplyHelper.setCurrent(helper);
        PatchConfig.getInstance().replacePatch(helper, 101L);
        EfixPatchProxy.setMode(4);

        assertEquals(PATCHED_DIR, ExternalStorage.getStorageFile(PathType.OCR_SAVE, false));
        EfixPatchProxy.setMode(0);
        assertEquals(unpatched, ExternalStorage.getStorageFile(PathType.OCR_SAVE, false));
    }

    @Test
    public void patchWithWrongChecksumIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] jar = "tampered patch classes".getBytes(StandardCharsets.UTF_8);
        File zip = patchZip(context, "efix_102.zip", jar, "efix.jar##" + md5("original classes".getBytes(StandardCharsets.UTF_8)));

        StorageHelper files = new StorageHelper(context);
        assertEquals("check_md5_fail", files.installPatch(md5(jar), zip.getAbsolutePath(), "refused_102"));
        assertFalse(EfixHandler.getInstance(context).installPatch(info(102L, md5(jar)), zip.getAbsolutePath(), false));
    }

    /**
     * Before Android 13 the hot-apply receiver is registered on a platform that has no export
     * flag: another app's hot-apply broadcast must not reach it, the app's own still does.
     */
    @Test
    public void hotApplyIsReceivedFromThisAppOnlyBeforeAndroid13() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            EBroadcast.register(context);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        Shadows.shadowOf(context.getPackageManager()).installPackage(other);
        Intent fromOther = new Intent("com.valdanor.pinduoduo.efix.hot.apply").setPackage(context.getPackageName());
        context.createPackageContext("com.example.other", 0).sendBroadcast(fromOther.putExtra("version", 901L));
        EBroadcast.sendHotApply(context, 902L);
        ShadowLooper.idleMainLooper();

        assertTrue(ApiBackend.awaitLog("onReceive hot apply patch v: 902", 60_000));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.contains("onReceive hot apply patch v: 901")));
    }
}
