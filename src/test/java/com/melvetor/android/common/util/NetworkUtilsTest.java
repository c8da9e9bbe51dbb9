package com.melvetor.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private Context context;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        connectivity = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private void connect(int type, int subType) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifi() {
        connect(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(NetworkUtils.isNetworkConnected(context));
        assertTrue(NetworkUtils.isWifi(context));
        assertFalse(NetworkUtils.isMobileConnected(context));
        assertEquals("WIFI", NetworkUtils.getNetworkType(context));
    }

    /** Mobile connections are told apart by generation. */
    @Test
    public void mobileGenerations() {
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(NetworkUtils.isMobileConnected(context));
        assertFalse(NetworkUtils.isWifiConnected(context));
        assertEquals(NetworkUtils.LEVEL_4G, NetworkUtils.getNetType(context));

        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", NetworkUtils.getNetworkType(context));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("5G", NetworkUtils.getNetworkType(context));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("3G", NetworkUtils.getNetworkType(context));
    }

    @Test
    public void offline() {
        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(context));
        assertEquals(NetworkUtils.LEVEL_NONE, NetworkUtils.getNetType(context));
        assertEquals("NONE", NetworkUtils.getNetworkType(context));
        assertFalse(NetworkUtils.isNetworkConnected(null));
    }
}
