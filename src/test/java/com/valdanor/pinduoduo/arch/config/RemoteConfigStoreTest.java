package com.valdanor.pinduoduo.arch.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfo;
import com.valdanor.pinduoduo.arch.config.internal.localfile.LocalInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote config as the app runs it: the host's provider (MMKV stores) that the start's
 * RemoteConfigInitTask sets, a config stored the way the fetcher stores one that passed its
 * signature check, looked up with defaults, and a registered listener told of the change.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigStoreTest {

    @Test
    public void storedConfigIsLookedUpAndListenerToldOfChange() throws Exception {
        RemoteConfig config = RemoteConfig.getInstance();

        final List<String> changes = new CopyOnWriteArrayList<>();
        RemoteConfig.addListener("station.scan_tip", false, new ConfigChangeListener() {
            @Override
            public void onConfigChange(String key, String oldVal, String newVal) {
                changes.add(key + "=" + newVal);
            }
        });
        assertEquals("none", config.getStringOrDefault("station.scan_tip", "none"));

        // What MFetcher.saveNewConfig does with a downloaded config once it is verified.
        byte[] data = "{\"configs\":{\"station.scan_tip\":{\"d\":\"scan the parcel code\"},\"station.max_shelf\":{\"d\":\"40\"}}}"
                .getBytes(StandardCharsets.UTF_8);
        ConfigFacade.getInstance().setForceUpdate(true);
        Map<String, String> changed = ConfigFacade.getInstance().parseConfigMap(data);
        ConfigDispatcher.getInstance().dispatchChangeEvent(changed.keySet());

        assertEquals("scan the parcel code", config.getStringOrDefault("station.scan_tip", "none"));
        assertEquals("40", config.getStringOrDefault("station.max_shelf", "0"));
        assertEquals("none", config.getStringOrDefault("station.not_there", "none"));

        for (int i = 0; i < 50 && changes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(changes.toString(), changes.contains("station.scan_tip=scan the parcel code"));
    }

    /**
     * A listener is kept once per key: registering it again with the same flag changes nothing,
     * with the other flag replaces the flag; removing it works once.
     */
    @Test
    public void listenerIsRegisteredOncePerKey() {
        ConfigChangeListener listener = new ConfigChangeListener() {
            @Override
            public void onConfigChange(String key, String oldVal, String newVal) {
            }
        };
        assertTrue(RemoteConfig.addListener("station.rules_key", false, listener));
        assertFalse(RemoteConfig.addListener("station.rules_key", false, listener));
        assertTrue(RemoteConfig.addListener("station.rules_key", true, listener));
        assertTrue(RemoteConfig.removeListener("station.rules_key", listener));
        assertFalse(RemoteConfig.removeListener("station.rules_key", listener));
    }

    /** A stored data file's record is looked up without its decryption key reaching the log. */
    @Test
    @SuppressWarnings("unchecked")
    public void fileRecordKeyIsNotLogged() throws Exception {
        LocalInfoUtil.upgradeData("station.file_record", "{\"a\":\"1\"}".getBytes(StandardCharsets.UTF_8), "cv1");
        // The record is read from the store LocalInfoUtil took when its class loaded: the tests of
        // this class share one process, so that may be an earlier test's app's store.
        Field storeField = LocalInfoUtil.class.getDeclaredField("configStore");
        storeField.setAccessible(true);
        String record = ((Supplier<ConfigStore>) storeField.get(null)).get().getString("station.file_record", "");
        String secretKey = GsonUtil2.fromJsonClass(record, LocalInfo.class).secretKey;

        assertNotNull(LocalInfoUtil.getLocalFileName("station.file_record"));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.contains(secretKey)));
    }
}
