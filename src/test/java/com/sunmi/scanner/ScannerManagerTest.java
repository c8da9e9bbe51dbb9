package com.sunmi.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A barcode read by the scanner service reaches the callback registered through ScannerManager. */
@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {

    /** The device's scan service: keeps the callbacks by key and sends each decode to them. */
    private static class DeviceScanService extends IScanInterface.Stub {
        final Map<String, IDataCallback> callbacks = new HashMap<>();

        @Override
        public void registerDecodeCallback(String key, IDataCallback callback) {
            callbacks.put(key, callback);
        }

        @Override
        public void unregisterDecodeCallback(String key) {
            callbacks.remove(key);
        }

        void decode(String json) throws RemoteException {
            for (IDataCallback callback : callbacks.values()) {
                callback.onJsonResult(json);
            }
        }
    }

    @Test
    public void scannedBarcodeReachesRegisteredCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceScanService service = new DeviceScanService();
        Intent bind = new Intent("com.sunmi.scanner.IScanInterface").setPackage("com.sunmi.scanner");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.sunmi.scanner", "ScanService"), service);

        final boolean[] enabled = new boolean[1];
        ScannerManager manager = ScannerManager.getInstance();
        manager.init(app, 1, new ScannerManager.ScannerCallback() {
            @Override
            public void onEnable() {
                enabled[0] = true;
            }

            @Override
            public void onDisable() {
                enabled[0] = false;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enabled[0]);

        final List<String> scans = new ArrayList<>();
        assertTrue(manager.registerDataCallback("inbound", new IDataCall() {
            @Override
            public void onResult(String json) {
                scans.add(json);
            }

            @Override
            public void onResult(String symbName, byte[] barcode, String data) {
            }
        }));
        // The service sees the key in the JSON form that unregistering must repeat.
        String key = "{\"key\":\"inbound\",\"sdk_control\":\"1\",\"sdk_ver_name\":\"1.1.0\",\"sdk_ver_code\":\"3\"}";
        assertTrue(service.callbacks.containsKey(key));

        service.decode("[{\"data\":\"YT7712345678901\",\"symbology\":\"CODE128\"}]");
        assertEquals(1, scans.size());
        assertTrue(scans.get(0).contains("YT7712345678901"));

        manager.deInit();
        assertTrue(service.callbacks.isEmpty());
        assertFalse(manager.registerDataCallback("inbound", null));
    }
}
