package com.valdanor.station.rural.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.valdanor.station.biztools.entity.RuralHomeData.BottomModule;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.util.StartupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rural main screen's bottom tabs (RuralHomeComponent builds them from BottomTabManager): with
 * no tab list saved the built-in three tabs are used (home routes to xn_home, no send tab); a saved
 * list replaces them and is pushed to the screen's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomTabManagerTest {

    @Before
    public void setUp() {
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedTabsReplaceTheDefaultsAndReachTheScreen() {
        BottomTabManager manager = BottomTabManager.getInstance();
        assertEquals("xn_home", manager.getModuleByScene("frontPage").link_url);
        assertEquals("xn_personal", manager.getModuleByScene("mine").link_url);
        assertNull(manager.getModuleByScene("sendPackage"));

        List<List<BottomModule>> pushed = new ArrayList<>();
        manager.setRefreshListener(pushed::add);
        List<BottomModule> tabs = JsonUtil.fromJsonList(
                "[{\"scene\":\"frontPage\",\"desc\":\"Home\",\"link_url\":\"xn_home\"},"
                        + "{\"scene\":\"sendPackage\",\"desc\":\"Send\",\"link_url\":\"xn_send\"}]",
                BottomModule.class);
        manager.saveBottomModules(tabs);

        assertEquals(1, pushed.size());
        assertSame(tabs, pushed.get(0));
        assertEquals("xn_send", manager.getModuleByScene("sendPackage").link_url);
        assertNull(manager.getModuleByScene("mine"));
        manager.clearRefreshListener();
    }
}
