package com.valdanor.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The router job: a registered route (or its URL form) opens the activity registered for it, with
 * its query and bundle as extras, after the global interceptors have seen it; an interceptor can
 * stop it; an unknown route is reported to the callback, not thrown.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    /**
     * A route registered as the generated table registers one, for an activity in the manifest.
     */
    private static final String ROUTE = "solution_page";
    private static final String TARGET = "com.valdanor.app_upgrade.ui.SolutionActivity";

    private Activity activity;
    private final List<RouteInterceptor> added = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    private final RouteCallback callback = (result, uri, message) -> results.add(result + " " + uri);

    @Before
    public void setUp() {
        AptHub.routeTable.put(ROUTE, TARGET);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AptHub.routeTable.remove(ROUTE);
        Router.getGlobalInterceptors().removeAll(added);
    }

    private void addInterceptor(RouteInterceptor interceptor) {
        added.add(interceptor);
        Router.addGlobalInterceptor(interceptor);
    }

    @Test
    public void routeOpensRegisteredActivityWithParamsThroughInterceptors() {
        List<String> seen = new ArrayList<>();
        addInterceptor((target, request) -> {
            seen.add(request.getUri() + " " + request.getExtras().getString("id"));
            request.getExtras().putString("stamp", "by-interceptor");
            return false;
        });
        Bundle bundle = new Bundle();
        bundle.putString("from", "test");

        Router.build(ROUTE + "?id=7").with(bundle).callback(callback).go(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TARGET, started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("id"));
        assertEquals("test", started.getStringExtra("from"));
        assertEquals("by-interceptor", started.getStringExtra("stamp"));
        assertEquals(ROUTE + "?id=7", started.getStringExtra(Router.RAW_URI));
        assertEquals("[" + ROUTE + "?id=7 7]", seen.toString());
        assertEquals("[SUCCEED " + ROUTE + "?id=7]", results.toString());
    }

    @Test
    public void requestCodeStartsForResult() {
        Router.build(ROUTE).requestCode(12).go(activity);

        assertEquals(12, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void interceptorStopsRouteUnlessSkipped() {
        addInterceptor((target, request) -> true);

        Router.build(ROUTE).callback(callback).go(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(results.get(0).startsWith("INTERCEPTED"));

        Router.build(ROUTE).skipInterceptors().go(activity);
        assertEquals(TARGET, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownRouteIsReportedNotThrown() {
        Router.build("no_such_page?x=1").callback(callback).go(activity);
        Router.build((Uri) null).callback(callback).go(activity);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[FAILED no_such_page?x=1, FAILED null]", results.toString());
        assertNull(Router.build("no_such_page").getFragment(activity));
    }

    @Test
    public void urlRouteMatchesRegisteredUrlIgnoringSlashesAndRepeatsBecomeArrays() {
        AptHub.routeTable.put("station://app/solution", TARGET);
        try {
            Router.build("station://app//solution/?tag=a&tag=b&id=3").go(activity);
        } finally {
            AptHub.routeTable.remove("station://app/solution");
        }

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TARGET, started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("id"));
        assertArrayEquals(new String[]{"a", "b"}, started.getStringArrayExtra("tag"));
    }
}
