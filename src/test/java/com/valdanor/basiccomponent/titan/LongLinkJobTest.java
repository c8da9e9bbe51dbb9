package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdanor.basiccomponent.titan.jni.Java2CStandIn;
import com.valdanor.basiccomponent.titan.service.TitanNative;
import com.valdanor.station.stub.ApiBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The long link as the start sets it up in the main process: Titan (inited 1 s in, on a pool
 * thread) takes its remote proxy there, which binds the long link's service (ServiceNative, which
 * the manifest declares in the ":titan" process; Robolectric runs it in-process), and the service
 * creates its native side (the native library's stand-in) with the stub the proxy talks to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Java2CStandIn.class, instrumentedPackages = "com.valdanor.basiccomponent.titan.jni")
public class LongLinkJobTest {

    @Test
    public void theMainProcessBindsTheLongLinkServiceThroughItsRemoteProxy() throws Exception {
        ApiBackend.await(Titan::hasInit, 20_000);
        assertTrue("the start never inited Titan", Titan.hasInit());
        assertFalse(Titan.isInTitanProcess());

        // the bind resolves to the declared service, which is created on the main looper
        ApiBackend.await(() -> TitanNative.getInstance().getStub() != null, 20_000);

        assertNotNull("the remote proxy's bind created no long-link service", TitanNative.getInstance().getStub());
    }
}
