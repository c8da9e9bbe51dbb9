package com.valdanor.core.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvConfigImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A/B lookups as the app makes them: AbTest through the registered AbTestImpl into RemoteConfig,
 * which answers from the experiments the last update left in the host's MMKV stores ("mango_ab"
 * for switches, "mango_ab_exp" for experiment values) and falls back to the caller's default.
 */
@RunWith(RobolectricTestRunner.class)
public class AbTestLookupTest {

    @Before
    public void startApp() throws Exception {
        // The wire JSON ABWorker and AbExpWorker save: t 1 = the stored value, t 0 = off,
        // t 2 = the value only for the user the data was fetched for.
        ConfigStore ab = new MmkvConfigImpl("mango_ab", false);
        ab.putString("test_switch_on_7000", "{\"k\":\"test_switch_on_7000\",\"v\":true,\"t\":1}");
        ab.putString("test_switch_off_7000", "{\"k\":\"test_switch_off_7000\",\"v\":false,\"t\":1}");
        ab.putString("test_switch_miss_7000", "{\"k\":\"test_switch_miss_7000\",\"v\":true,\"t\":0}");
        ab.putString("test_switch_user_7000", "{\"k\":\"test_switch_user_7000\",\"v\":true,\"t\":2}");
        new MmkvConfigImpl("mango-config", false).putString("abworker_data_uid", "alice");
        new MmkvConfigImpl("mango_ab_exp", false).putString("test_exp_value_7000",
                "{\"a\":1,\"c\":{\"k\":\"test_exp_value_7000\",\"v\":\"true\",\"t\":\"tag_1\"}}");
        // the signed-in user is the app key
        AppSession.getInstance().getUserInfo().updateAccount("token-alice", "alice");
    }

    @Test
    public void storedSwitchAnswersByItsTypeAndMissingKeyGivesDefault() {
        assertTrue(AbTest.instance().isFlowControl("test_switch_on_7000", false));
        assertFalse(AbTest.instance().isFlowControl("test_switch_off_7000", true));
        assertFalse(AbTest.instance().isFlowControl("test_switch_miss_7000", true));
        assertTrue(AbTest.instance().isFlowControl("test_switch_missing_7000", true));
        assertFalse(AbTest.instance().isFlowControl("test_switch_missing_7000", false));
    }

    @Test
    public void userBoundSwitchAnswersOnlyForTheUserItWasFetchedFor() {
        assertTrue(AbTest.instance().isFlowControl("test_switch_user_7000", false));
        AppSession.getInstance().getUserInfo().updateAccount("token-bob", "bob");
        assertFalse(AbTest.instance().isFlowControl("test_switch_user_7000", false));
    }

    @Test
    public void experimentValueIsReadFromStoreElseDefault() {
        assertTrue(AbTest.isTrue("test_exp_value_7000", false));
        assertEquals("dflt", AbTest.instance().getExpValue("test_exp_missing_7000", "dflt"));
        assertFalse(AbTest.isTrue("test_exp_missing_7000", false));
    }
}
