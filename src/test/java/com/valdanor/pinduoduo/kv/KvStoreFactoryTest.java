package com.valdanor.pinduoduo.kv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdanor.pinduoduo.module.BizModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KvStoreFactoryTest {

    @Test
    public void keepsValuesAcrossStoresOfTheSameName() {
        KvStoreFactory.getStore("kv_test").putString("user", "alice").putInt("count", 3).putBoolean("on", true);

        KvStore again = KvStoreFactory.getStore("kv_test");
        assertEquals("alice", again.getString("user", null));
        assertEquals(3, again.getInt("count", 0));
        assertTrue(again.getBoolean("on", false));
        assertTrue(again.containsKey("user"));

        again.remove("user");
        assertFalse(KvStoreFactory.getStore("kv_test").containsKey("user"));
        assertEquals("", KvStoreFactory.getStore("kv_test").getStringCompat("user"));
        assertEquals("fallback", KvStoreFactory.getStore("kv_test").getString("user", "fallback"));
    }

    @Test
    public void moduleStoresArePrefixedWithTheirModule() {
        KvStoreFactory.create(BizModule.BS, "settings", false).putString("k", "module value");
        KvStoreFactory.getStore("settings").putString("k", "plain value");

        assertEquals("module value", KvStoreFactory.getModuleStore(BizModule.BS, "settings", false).getString("k", null));
        assertEquals("module value", KvStoreFactory.getStore("BS_settings").getString("k", null));
        assertEquals("plain value", KvStoreFactory.getStore("settings").getString("k", null));
        assertArrayEquals(new String[]{"k"}, KvStoreFactory.getStore("BS_settings").getAllKeys());
    }
}
