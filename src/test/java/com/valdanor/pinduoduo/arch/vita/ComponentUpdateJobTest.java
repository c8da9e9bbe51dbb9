package com.valdanor.pinduoduo.arch.vita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.patch.PatchProcess;
import com.valdanor.pinduoduo.vita.patch.inner.PatchApplier;
import com.valdanor.pinduoduo.volantis.VolantisManager;

import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The component-update job: a full package, as the downloader hands a finished download to the
 * patcher, is installed under vita's component root and the program then finds it through
 * VitaManager (version and files), and a newer package replaces it; a package whose files fail its
 * md5 checker is refused; a fetch asks the stand-in server and reports to the caller that nothing
 * newer is published; a newer version published there is downloaded (through the download service)
 * and, as the stand-in can't sign it with the publisher's key, refused and not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentUpdateJobTest {

    private static final String COMP = "com.valdanor.station.parcel_rules";
    private static final byte[] RULES = "{\"shelf\":\"A\",\"days\":7}".getBytes(StandardCharsets.UTF_8);
    private static final byte[] RULES_NEW = "{\"shelf\":\"B\",\"days\":5}".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // on a start after the user agreed (so the network's DNS may read addresses)
        Application app = RuntimeEnvironment.getApplication();
        StartupUtils.markNotFirstLaunch(app);
    }

    @Test
    public void downloadedPackageIsInstalledAndANewerOneReplacesIt() throws Exception {
        VitaManager vita = VitaManager.getInstance();
        assertEquals("0.0.0", vita.getCompVersion(COMP));

        Exception[] failure = new Exception[1];
        assertTrue(install(fullPackage("1.0.0", RULES, md5(RULES)), "1.0.0", failure));
        assertNull(failure[0]);
        assertEquals("1.0.0", vita.getCompVersion(COMP));
        assertEquals(new String(RULES, StandardCharsets.UTF_8), readRules(vita));

        assertTrue(install(fullPackage("1.1.0", RULES_NEW, md5(RULES_NEW)), "1.1.0", failure));
        assertNull(failure[0]);
        assertEquals("1.1.0", vita.getCompVersion(COMP));
        assertEquals(new String(RULES_NEW, StandardCharsets.UTF_8), readRules(vita));

        // a diff package whose zip holds a directory entry before the diff, as zip tools write it
        byte[] rules3 = "{\"shelf\":\"C\",\"days\":4}".getBytes(StandardCharsets.UTF_8);
        boolean installed = install(diffPackage("1.2.0", RULES_NEW, rules3), "1.2.0", failure);
        assertNull(failure[0]);
        assertTrue(installed);
        assertEquals("1.2.0", vita.getCompVersion(COMP));
        assertEquals(new String(rules3, StandardCharsets.UTF_8), readRules(vita));
    }

    @Test
    public void packageFailingItsMd5CheckIsNotInstalled() throws Exception {
        VitaManager vita = VitaManager.getInstance();

        Exception[] failure = new Exception[1];
        assertFalse(install(fullPackage("1.0.0", RULES, md5("another file".getBytes(StandardCharsets.UTF_8))), "1.0.0", failure));

        assertTrue(String.valueOf(failure[0]), failure[0].getMessage().contains("md5 check failed"));
        assertEquals("0.0.0", vita.getCompVersion(COMP));
    }

    @Test
    public void fetchAsksTheServerAndReportsNoUpdateWhenNothingNewerIsPublished() throws Exception {
        StationServer server = StationServer.start();
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("vita_base_url", server.baseUrl());
        try {
            List<String> results = Collections.synchronizedList(new ArrayList<>());
            VitaManager.getInstance().fetchCompsWithOptions(Collections.singletonList(COMP), "parcel_rules",
                    (compId, outcome, message) -> results.add(compId + " " + outcome), true, true);
            long end = System.currentTimeMillis() + 10000;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }

            assertEquals(Collections.singletonList(COMP + " NO_UPDATE"), results);
            assertTrue(String.valueOf(server.requests()), server.requests().toString().contains("/api/app/v1/component/manual/query"));
        } finally {
            ServiceEnv.startupSwitch.putString("vita_base_url", "");
            AppInfo.isSilent = false;
            server.stop();
        }
    }

    @Test
    public void aNewerPublishedComponentIsDownloadedButRefusedWithoutThePublishersSignature() throws Exception {
        StationServer server = StationServer.start();
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("vita_base_url", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // the phone's part: the manifest's normal permissions granted at install, on wifi
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the start's upgrade task sets up the download service on a pool thread, then the
        // upgrade manager
        ApiBackend.await(() -> VolantisManager.getInstance(app).isInitialized(), 20_000);
        assertTrue("the start never set up the download service", VolantisManager.getInstance(app).isInitialized());
        try {
            // The stand-in publishes a newer package but can't sign it with the publisher's key.
            server.files().put("parcel_rules_1.1.0.zip", Files.readAllBytes(fullPackage("1.1.0", RULES_NEW, md5(RULES_NEW)).toPath()));
            JsonObject published = new JsonObject();
            published.addProperty("cpnt_id", COMP);
            published.addProperty("version", "1.1.0");
            published.addProperty("dir_name", COMP);
            published.addProperty("url", server.baseUrl() + "/files/parcel_rules_1.1.0.zip");
            server.table("components").put(COMP + "@1.1.0", published);

            List<String> results = Collections.synchronizedList(new ArrayList<>());
            VitaManager.getInstance().fetchCompsWithOptions(Collections.singletonList(COMP), "parcel_rules",
                    (compId, outcome, message) -> results.add(compId + " " + outcome + " " + message), true, true);
            long end = System.currentTimeMillis() + 20000;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }

            assertEquals(Collections.singletonList(COMP + " FAIL No more url to retry: download failed"), results);
            assertTrue(String.valueOf(server.requests()), server.requests().contains("GET /files/parcel_rules_1.1.0.zip"));
            assertEquals("0.0.0", VitaManager.getInstance().getCompVersion(COMP));
        } finally {
            ServiceEnv.startupSwitch.putString("vita_base_url", "");
            AppInfo.isSilent = false;
            server.stop();
        }
    }

    /** Hands the package to the patcher as VitaDownloaderV2 does with a finished download. */
    private static boolean install(File pkg, String version, Exception[] failure) {
        RemoteComponentInfo info = new RemoteComponentInfo();
        info.componentId = COMP;
        info.version = version;
        info.dirName = COMP;
        info.extraInfo = "zip";
        return VitaContext.getLoadTracker().getComponentPatcher(COMP)
                .patchComponent(pkg.getAbsolutePath(), info, new PatchProcess.Listener() {
                    @Override
                    public void onPatchStart(PatchApplier patcher) {
                    }

                    @Override
                    public void onPatchApplied() {
                    }

                    @Override
                    public void onPatchSuccess() {
                    }

                    @Override
                    public void onPatchFailed(Exception exception) {
                        failure[0] = exception;
                    }
                });
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static String readRules(VitaManager vita) throws Exception {
        File rules = new File(vita.getCompPathLegacy(COMP), "rules.json");
        return new String(Files.readAllBytes(rules.toPath()), StandardCharsets.UTF_8);
    }

    /** A diff package: a directory entry, the md5 checker, then rules.json's diff in the PDD_DIFF format. */
    private File diffPackage(String version, byte[] oldRules, byte[] rules) throws Exception {
        int same = rules.length - 6;
        ByteBuffer patch = ByteBuffer.allocate(40 + 24 + rules.length).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        crc.update(rules);
        patch.put("PDD_DIFF".getBytes(StandardCharsets.US_ASCII)).putLong(24).putLong(same).putLong(rules.length)
                .putLong(~(int) crc.getValue()).putLong(same).putLong(rules.length - same).putLong(0);
        for (int i = 0; i < same; i++) {
            patch.put((byte) (rules[i] - oldRules[i]));
        }
        patch.put(rules, same, rules.length - same);
        String checker = "{\"component_id\":\"" + COMP + "\",\"version\":\"" + version + "\",\"md5_list\":{\"rules.json\":{\"md5\":\""
                + md5(rules) + "\",\"length\":" + rules.length + "}}}";
        File pkg = tmp.newFile("parcel_rules_" + version + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("cfg/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(COMP + ".md5checker"));
            zip.write(checker.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("rules.json_rules.json.diff"));
            zip.write(patch.array());
            zip.closeEntry();
        }
        return pkg;
    }

    /** A full (not diff) zip package: the file and the md5 checker the server ships with it. */
    private File fullPackage(String version, byte[] rules, String md5) throws Exception {
        String checker = "{\"component_id\":\"" + COMP + "\",\"version\":\"" + version + "\",\"md5_list\":{\"rules.json\":{\"md5\":\""
                + md5 + "\",\"length\":" + rules.length + "}}}";
        File pkg = tmp.newFile("parcel_rules_" + version + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("rules.json"));
            zip.write(rules);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(COMP + ".md5checker"));
            zip.write(checker.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return pkg;
    }
}
