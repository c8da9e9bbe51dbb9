package com.melvetor.android.common.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context installedFrom(String... entries) throws Exception {
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(1);
                zip.closeEntry();
            }
        }
        final ApplicationInfo info = new ApplicationInfo();
        info.sourceDir = apk.getPath();
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }
        };
    }

    /** The APK's lib folders tell which architectures it was built for. */
    @Test
    public void apkArchFromTheInstalledApk() throws Exception {
        assertEquals("ALL", DeviceUtils.getApkArch(installedFrom("lib/arm64-v8a/a.so", "lib/armeabi-v7a/a.so", "classes.dex")));
        assertEquals("ARM64", DeviceUtils.getApkArch(installedFrom("lib/arm64-v8a/a.so")));
        assertEquals("ARM32", DeviceUtils.getApkArch(installedFrom("lib/armeabi-v7a/a.so")));
        assertEquals("", DeviceUtils.getApkArch(installedFrom("classes.dex", "lib/x86/a.so")));
    }

    @Test
    public void unreadableApkGivesNoArch() {
        final ApplicationInfo info = new ApplicationInfo();
        info.sourceDir = new File(tmp.getRoot(), "missing.apk").getPath();
        Context broken = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }
        };
        assertEquals("", DeviceUtils.getApkArch(broken));
        assertEquals("", DeviceUtils.getApkArch(null));
    }
}
