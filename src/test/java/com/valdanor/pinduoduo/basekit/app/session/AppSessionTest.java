package com.valdanor.pinduoduo.basekit.app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    /** Signing in stores who is signed in and tells the app once; the same account again tells no one. */
    @Test
    public void signInStoresAccountAndBroadcastsChangesOnly() {
        AccountInfo account = AppSession.getInstance().getUserInfo();
        final List<JsonMessage> got = new ArrayList<>();
        MessageReceiver receiver = got::add;
        MessageCenter2.getInstance().registerReceiver(receiver, "message_app_info_changed");

        account.updateAccount("token-9", "99");
        account.updateAccount("token-9", "99");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(account.isLogin());
        assertEquals("99", account.getUid());
        assertEquals("token-9", account.getAccessToken());
        assertEquals(1, got.size());

        account.updateAccount("", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(account.isLogin());
        assertEquals(2, got.size());
        MessageCenter2.getInstance().unregisterAll(receiver);
    }

    /** The user's details saved after sign-in are read back from the session. */
    @Test
    public void userInfoReadBack() {
        AccountInfo account = AppSession.getInstance().getUserInfo();
        account.updateAccount("token-7", "77");
        account.saveUserInfo("Li Station", "138****5678", 3, "13812345678", "ORG-77");

        assertEquals("Li Station", account.getName());
        assertEquals("138****5678", account.getMobile());
        assertEquals("13812345678", account.getUnMosaicMobile());
        assertEquals(3, account.getType());
        assertEquals("ORG-77", account.getOrgCode());
    }
}
