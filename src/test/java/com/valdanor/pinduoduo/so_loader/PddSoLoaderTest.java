package com.valdanor.pinduoduo.so_loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Native libraries asked for by name where none is bundled, unpacked or loadable: the loader's own
 * not-found path reports and throws, and a dynamic library without its folder never counts as
 * ready.
 */
@RunWith(RobolectricTestRunner.class)
public class PddSoLoaderTest {

    @Test
    public void missingLibraryIsNotReadyAndLoadingItThrows() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            PddSoLoader.loadLibrary(context, "station_missing_codec");
            fail("a library that cannot be had must not load");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("station_missing_codec"));
        }
        assertEquals(-1L, (long) PddSoLoader.getLoadCost("station_missing_codec"));
        // asked again, it fails again rather than counting as loaded
        try {
            PddSoLoader.loadLibrary(context, "station_missing_codec");
            fail("a failed library must not be remembered as loaded");
        } catch (UnsatisfiedLinkError expected) {
        }
    }

    @Test
    public void dynamicLibraryWithoutAReadyFolderReportsNotReady() {
        Context context = RuntimeEnvironment.getApplication();
        PddSoLoader.addDynamicSoName("station_dynamic_missing");
        assertFalse(PddSoLoader.isSoReady(context, "station_dynamic_missing"));
        try {
            PddSoLoader.loadLibrary(context, "station_dynamic_missing");
            fail("a dynamic library with no folder must not load");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("dynamic so not ready:station_dynamic_missing"));
        }
        assertEquals("", PddSoLoader.getDynamicSoPath("station_dynamic_missing"));
    }
}
