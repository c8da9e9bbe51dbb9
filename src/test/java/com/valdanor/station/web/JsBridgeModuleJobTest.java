package com.valdanor.station.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdanor.station.RouteNavigator;
import com.valdanor.station.web.module.JSBridgeBackToPage;
import com.valdanor.station.web.module.JSBridgePageSourceStack;
import com.valdanor.station.web.module.JSStorage;
import com.valdanor.station.web.module.JsApiReponse;
import com.valdanor.station.web.module.StationLoginStatus;

import android.app.Activity;
import android.content.Intent;

import com.valdanor.pinduoduo.app_lego.v8.LegoV8ContainerActivity;

import com.valdanor.station.util.PageStackItem;
import com.valdanor.station.util.PageStackManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bridge modules called as StationJsBridge calls them: a fresh instance, setContext, then the
 * named method with the page's request and the callback that carries the answer back.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeModuleJobTest {

    private static class Answers implements JsApiCallback {
        final List<JsApiReponse> results = new ArrayList<>();
        final List<JSONObject> events = new ArrayList<>();

        @Override
        public void onResult(JsApiReponse reponse) {
            results.add(reponse);
        }

        @Override
        public void onEvent(JSONObject data) {
            events.add(data);
        }
    }

    /** A page stores a value in its storage space and reads it back in a later call. */
    @Test
    public void pageStoresAndReadsBackAValue() throws Exception {
        Answers answers = new Answers();
        JSStorage storage = new JSStorage();
        storage.setContext(new JsApiContext(null, null));
        storage.setKvString("{\"module\":\"web_test\",\"key\":\"draft\",\"value\":\"SN123\"}", answers);

        JSStorage later = new JSStorage();
        later.setContext(new JsApiContext(null, null));
        later.getKvString("{\"module\":\"web_test\",\"key\":\"draft\"}", answers);
        later.kvContains("{\"module\":\"web_test\",\"key\":\"draft\"}", answers);

        assertEquals(3, answers.events.size());
        assertTrue(answers.events.get(0).getBoolean("success"));
        assertEquals("SN123", answers.events.get(1).getString("value"));
        assertTrue(answers.events.get(2).getBoolean("result"));
    }

    /** A request without a key is refused with the parameter error code and stores nothing. */
    @Test
    public void requestWithoutKeyIsRefused() throws Exception {
        Answers answers = new Answers();
        JSStorage storage = new JSStorage();
        storage.setKvString("{\"module\":\"web_test\",\"value\":\"x\"}", answers);
        storage.setKvString("", answers);

        assertFalse(answers.events.get(0).getBoolean("success"));
        assertEquals(60003, answers.events.get(0).getInt("errorCode"));
        assertEquals(60003, answers.events.get(1).getInt("errorCode"));
    }

    /** The page asking whether a user is signed in gets a successful answer carrying the token field. */
    @Test
    public void loginStatusAnswersSuccess() {
        Answers answers = new Answers();
        new StationLoginStatus().isLogin("{}", answers);

        assertEquals(1, answers.results.size());
        assertTrue(answers.results.get(0).success);
        assertEquals(0, answers.results.get(0).errorCode);
    }

    /** A page goes back to an earlier page: the pages above it close, the page itself stays. */
    @Test
    public void backToPageClosesThePagesAboveIt() {
        Activity[] pages = new Activity[3];
        // The app's start registers the page stack for every activity's lifecycle.
        for (int i = 0; i < pages.length; i++) {
            pages[i] = Robolectric.buildActivity(Activity.class).create().get();
        }
        List<PageStackItem> stack = PageStackManager.getInstance().getPageStack();
        String firstId = stack.get(stack.size() - 3).pageInfo.page_id;

        Answers answers = new Answers();
        new JSBridgeBackToPage().backToPage("{\"page_id\":\"" + firstId + "\"}", answers);
        new JSBridgeBackToPage().backToPage("{\"page_id\":\"no-such-page\"}", answers);

        assertTrue(answers.results.get(0).success);
        assertFalse(pages[0].isFinishing());
        assertTrue(pages[1].isFinishing());
        assertTrue(pages[2].isFinishing());
        assertFalse(answers.results.get(1).success);
        assertEquals(60003, answers.results.get(1).errorCode);
    }

    /** A lego page opened by its address is listed in the page source stack under that address. */
    @Test
    public void legoPageIsListedUnderItsAddress() {
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        RouteNavigator.getInstance().navigateByUrl(from, "station_msg_main?lego_type=v8");
        Intent opened = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(LegoV8ContainerActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(LegoV8ContainerActivity.class, opened).create();

        Answers answers = new Answers();
        new JSBridgePageSourceStack().pageSourceStack("{}", answers);

        List<PageStackItem.PageInfo> pages = (List<PageStackItem.PageInfo>) ((Map<String, Object>) answers.results.get(0).data).get("page_stack");
        assertEquals("station_msg_main?lego_type=v8", pages.get(pages.size() - 1).page_url);
    }
}
