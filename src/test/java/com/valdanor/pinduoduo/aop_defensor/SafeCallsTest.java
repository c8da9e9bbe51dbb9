package com.valdanor.pinduoduo.aop_defensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.melvetor.android.common.build.AppBuildConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SafeCallsTest {

    @After
    public void tearDown() {
        AppBuildConfig.isBeta = false;
    }

    @Test
    public void guardedCallsGiveNeutralValuesInsteadOfThrowing() {
        List<String> list = Arrays.asList("a", "b");
        assertEquals("b", SafeCalls.get(list, 1));
        assertNull(SafeCalls.get(list, 2));
        assertNull(SafeCalls.get((List<String>) null, 0));
        assertEquals(0, SafeCalls.size((List<String>) null));
        Iterator<String> none = SafeCalls.iterator((List<String>) null);
        assertFalse(none.hasNext());

        Map<String, Integer> map = new HashMap<>();
        SafeCalls.put(map, "n", 1);
        assertEquals(Integer.valueOf(1), SafeCalls.get(map, "n"));
        assertNull(SafeCalls.put((Map<String, Integer>) null, "n", 2));

        assertEquals(0, SafeCalls.length(null));
        assertArrayEquals(new String[]{""}, SafeCalls.split(null, ","));
        assertFalse(SafeCalls.equals((String) null, "x"));
        assertEquals(0, UnboxGuard.unbox((Integer) null));
        assertFalse(UnboxGuard.unbox((Boolean) null));
    }

    @Test
    public void parsingAndFormattingFallBackOnBadInput() {
        assertEquals(Color.RED, SafeCalls.parseColorSafely("#ff0000"));
        assertEquals(Color.TRANSPARENT, SafeCalls.parseColorSafely("not a colour"));
        assertEquals(Color.BLACK, SafeCalls.parseColorOrDefault("", Color.BLACK));
        assertEquals(42, SafeCalls.parseIntSafely("42"));
        assertEquals(0, SafeCalls.parseIntSafely("4x2"));
        assertTrue(SafeCalls.parseBooleanSafely("TRUE"));
        assertEquals("3 items", SafeCalls.formatSafely("%d items", 3));
        assertEquals("", SafeCalls.formatSafely("%d items", "three"));
        assertEquals("bc", SafeCalls.substring("abc", 1));
        assertEquals("abc", SafeCalls.substring("abc", 5));
    }

    @Test
    public void sensitiveCallsWithoutAContextAreDenied() {
        assertEquals(PackageManager.PERMISSION_DENIED, SafeActivityManager.checkSelfPermission(null, Manifest.permission.CAMERA));
        assertNull(SafeActivityManager.getRunningAppProcesses(null));
    }

    @Test
    public void outsideThePublicReleaseAGuardedFailureCrashes() {
        AppBuildConfig.isBeta = true;
        try {
            SafeCalls.get(Arrays.asList("a"), 3);
            fail("a defended failure must crash in a test build");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof IndexOutOfBoundsException);
        }
    }
}
