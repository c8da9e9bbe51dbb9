package com.valdanor.pinduoduo.oaid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.heytap.openid.IOpenId;
import com.valdanor.pinduoduo.oaid.proxy.MMKVCompat;
import com.valdanor.pinduoduo.oaid.proxy.ThreadPool;
import com.valdanor.pinduoduo.t.oppo.OppoIdentifier;
import com.valdanor.station.R;
import com.valdanor.station.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OaidReadTest {

    /**
     * On a ColorOS phone above V5 the id comes from the system id provider; where that provider
     * is missing, the id is read over the HeyTap open-id service instead, saved, and returned.
     * The start reads it once the first start's agreement is accepted (the secure SDK's init).
     */
    @Test
    public void oppoIdFallsBackToHeytapServiceWhenSystemProviderIsMissing() throws Exception {
        ShadowSystemProperties.override("ro.build.version.opporom", "V11.1");
        Application app = RuntimeEnvironment.getApplication();
        final List<String> asked = new CopyOnWriteArrayList<>();
        IOpenId.Stub service = new IOpenId.Stub() {
            @Override
            public String getOpenId(String packageName, String appName, String type) {
                asked.add(packageName + "/" + type);
                return "OUID-7f3a91c2";
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"), service);

        // the first start's agreement, accepted: the secure SDK's init reads the device ids
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment agreement = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("AppAgreementDialog");
        agreement.getView().findViewById(R.id.tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("OUID-7f3a91c2", Identifier.getInstance().getOaidSync());
        assertEquals(1, asked.size());
        assertEquals(app.getPackageName() + "/OUID", asked.get(0));
        // saved for the other processes, which read it instead of asking a supplier
        long deadline = System.currentTimeMillis() + 5000;
        while (MMKVCompat.module("identifier", true).getString("OAID") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("OUID-7f3a91c2", MMKVCompat.module("identifier", true).getString("OAID"));
        // and the service is let go once read: with both pool threads held at the barrier, every
        // task queued before (the read and its unbind) has finished
        final CyclicBarrier drained = new CyclicBarrier(3);
        for (int i = 0; i < 2; i++) {
            ThreadPool.instance().computeTask("drain", () -> {
                try {
                    drained.await(5, TimeUnit.MINUTES);
                } catch (Exception ignored) {
                }
            });
        }
        drained.await(5, TimeUnit.MINUTES);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            assertFalse(connection.getClass().getName(), connection.getClass().getName().startsWith(OppoIdentifier.class.getName()));
        }
    }
}
