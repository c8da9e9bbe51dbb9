package com.valdanor.station.station_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.valdanor.router.RouteRequest;
import com.valdanor.router.Router;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A push message tapped in the notification shade of a MIUI phone: MiPush hands the message to the
 * app's jump page, which asks the station's push handler whether it comes from a notification and
 * hands it over; the handler has the router open the page the message's url names, with its
 * parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {

    @Test
    public void tappedXiaomiPushOpensThePageItNames() {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V125");
        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"url\":\"login?from=push&_x_msg_id=m-9\",\"fromNotification\":true}");
        Intent tapped = new Intent().putExtra("key_message", message);
        Activity jumpPage = Robolectric.buildActivity(Activity.class).setup().get();
        // sees what the router is asked to open, as the app's route interceptors do (for this test
        // only: interceptors stay registered)
        final List<RouteRequest> routed = new ArrayList<>();
        final AtomicBoolean watching = new AtomicBoolean(true);
        Router.addGlobalInterceptor((handler, request) -> watching.get() && routed.add(request) && false);

        // as the jump page does with the intent MiPush started it with
        assertTrue(PushController.isFromNotification(tapped));
        PushController.handlePushIntent(tapped, jumpPage);

        watching.set(false);
        assertEquals(1, routed.size());
        assertEquals("login", routed.get(0).getUri().getPath());
        assertEquals("push", routed.get(0).getExtras().getString("from"));
        assertEquals("m-9", routed.get(0).getExtras().getString("_x_msg_id"));
    }
}
